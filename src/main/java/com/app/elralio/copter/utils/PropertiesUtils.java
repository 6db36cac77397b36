/*
 * Enum whose constants name keys of a properties file in the app's assets. initProperties loads
 * that file and stores each key's resolved string on the matching constant, which value() then
 * returns. A value can reference other constants with semicolons, so URLs can be built from a
 * shared base. Call initProperties before any value() use, or value() returns null.
 */
package com.app.elralio.copter.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取配置文件工具类
 */
public enum PropertiesUtils {
    /**
     * 是否支持cpu架构为arm7位的cpu，"true" or "false"
     */
    SWTICH_CROSSWALK,
    /**
     * 是否每隔一段时间调用读取GPS数据指令；true or false
     */
    SWTICH_GPS_DATA,
    /**
     * 是否检测本地保存的map工程中的js版本是否需要更新
     */
    SWTICH_JS_VERSION_CONTROL,

    /**
     * 是否使用即时消息
     */
    SWITCH_IM,

    /**
     * 接入的服务器地址公共请求路径
     */
    APPSERVICE_BASE_URL,
    /**
     * 获得版本更新包地址
     */
    VERSION_UPDATE_PATH,
    /**
     * xwalkview 架构对应cpu包
     */
    APK_NAME,
    /**
     * 获得版本信息的路径
     */
    APK_BASE_URL,
    /**
     * 获得用户登录的信息
     */
    GET_PROFILE,
    /**
     * 更新用户信息的
     */
    UPDATE_PROFILE,
    /**
     * 更新html地址
     */
    CONFIG_FILE_URL,
    /**
     * gps信息的获取地址
     */
    GPS_DATA,
    /**
     * armv7 xwalkview 包的大小
     */
    ARMV7_LIBXWALKCORE_SIZE,
    /**
     * armv8 xwalkview 包的大小
     */
    AARCH64_LIBXWALKCORE_SIZE,
    /**
     * x86 xwalkview 包的大小
     */
    X86_LIBXWALKCORE_SIZE,
    /**
     * x64 xwalkview 包的大小
     */
    X64_LIBXWALKCORE_SIZE,
    /**
     * 用户查询（微信登录用户）
     */
    SEARCH_USER_URL,
    /**
     * 从服务器端获得微信用户的密码
     */
    GET_USER_PW_URL,

    /**
     * 微信用户头像的基础路径
     */
    POST_PICTURE_URL,
    PORTRAIT_BASE_URL,
    /**
     * 插入用户飞行总时长过程中的服务器端的接口
     */
    SET_FLIGHT_TOTAL_URL,
    /**
     * 获取用户飞行总时间的url
     */
    GET_FLIGHT_TOTAL_URL,
    /**
     * 上传手机诊断信息 URL
     */
    UPLOAD_ERROR_MOBILE_INFO,
    /**
     * 请求的GPS 包的大小
     */
    GPS_DATA_SIZE,
    /**
     * 获得解速包所在的服务器的路径
     */
    CAMERA_BASE_URL,
    CAMERA_GET_RESOURCE_URL,
    /**
     * 获得语音服务的url
     */
    SPEECH_SERVICE_DOWNLOAD_URL,

    /**
     * 是否启用球形相机
     */
    SWITCH_BALL_CAMERA,
    /**
     * 注册
     */
    USER_REGISTER_URL,
    /**
     * 微博
     */
    ELRALIO_WEIBO_URL,
    /**
     * facebook网址
     */
    ELRALIO_FACEBOOK_URL,
    /**
     * 讯飞的语音包名
     */
    XUNFEI_PACKAGE_NAME,
    /**
     * 微信头像
     */
    AVATAR_HTML,
    /**
     * 融合html 版本
     */
    STANDARD_HTML,
    /**
     * Html版本号
     */
    HTML_VERSION,
    /**
     * 飞行规划html
     */
    FLIGHTPLANNING_HTML,
    /**
     * 获得用户头像的url
     */
    GET_USER_ICO_URL,
    /**
     * 上传用户头像
     */
    USER_ICO_URL,
    /**
     * 航点的html
     */
    WAYPOINT_HTML,
    /**
     * 是否启用英文航点飞行
     */
    SWITCH_FLIGHT_PLANNING,
    /**
     * 推特链接
     */
    ELRALIO_TWITTER_URL;

    /**
     * Per-constant state set only by initProperties. A later call overwrites it.
     */
    private String value;//属性

    public String value() {

        return value;
    }

    private void setValue(String value) {
        this.value = value;

    }

    /**
     * Candidate names for configFileName, looked up under assets/properties/.
     */
    public static final String CONFIG_DEVELOP = "develop.properties";

    public static final String CONFIG_PRODUCTION = "production.properties";


    /**
     * 初始化配置文件 下 各个属性的值 文件名与配置文件与枚举的属性 一一对应
     */

    public static void initProperties(Context context, String configFileName) throws IOException {
        Properties pro = new Properties();
        // A missing asset makes open throw IOException to the caller.
        InputStream is = context.getAssets().open("properties/" + configFileName);

        pro.load(is);
        // values() runs in declaration order, so a reference picks up only constants already set
        // in this pass. A later-declared constant still holds its previous value, which is null on
        // the first load.
        PropertiesUtils[] proper = PropertiesUtils.values();
        for (PropertiesUtils p : proper) {
            // Each constant is expected to have a key in the file.
            String value = pro.getProperty(p.name());
            if (value.contains(";")) {
                // split drops trailing empty strings, so "x;" gives ["x"] and case 1 stores plain
                // x.
                String[] str = value.split(";");
                // Four or more parts match no case, so the raw string, semicolons included, is
                // stored.
                switch (str.length) {
                    case 1:
                        value = str[0];
                        break;
                    // Two parts name a constant and a suffix. For example,
                    // "APPSERVICE_BASE_URL;/a" becomes that constant's value followed by /a. An
                    // unknown name makes valueOf throw IllegalArgumentException.
                    case 2:
                        PropertiesUtils e = PropertiesUtils.valueOf(str[0]);
                        if (e != null) {
                            value = e.value() + str[1];
                        } else {
                            throw new IOException();
                        }

                        break;
                    // Three parts join two constants' values and a literal. For example,
                    // "APK_BASE_URL;APK_NAME;x" becomes value(APK_BASE_URL) + value(APK_NAME) +
                    // "x".
                    case 3:
                        PropertiesUtils es = PropertiesUtils.valueOf(str[0]);
                        PropertiesUtils ees = PropertiesUtils.valueOf(str[1]);
                        if (es != null && ees != null) {
                            value = es.value() + ees.value() + str[2];
                        }
                        break;
                }


            }
            // The resolved string is stored even when no branch changed it, and it is logged to
            // standard output.
            p.setValue(value);
            System.out.println(p.name() + "=============" + p.value());
        }

    }


}
