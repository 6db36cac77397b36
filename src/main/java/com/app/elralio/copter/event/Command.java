/*
 * Names the commands sent through the app, and each constant carries mutable state: a public args
 * map, a fly-to point, and, for channel commands, a list of Channel overrides built by setChannel.
 * Enum constants and Channel values are single shared instances, so whatever one caller sets is
 * seen by every other user of the same constant.
 */
package com.app.elralio.copter.event;

import com.app.elralio.copter.bean.LatLng;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;

public enum Command {
    lock,
    unlock,
    avatarloiter,
    loiter,
    takeoff,
    avatarmodechange2,
    avatarmodechange5,
    setchannel,
    rtl,
    land,

    //跟随模式
    follow,
    flyto,
    back,
    skylock,
    lowsatellitegps,
    lowsatellitefly,
    lowbattery,
    lowheight,
    indoornopoint,
    indoornopause,
    indoornogps,
    youcansetmap,
    please_cancel_hover,
    indoornotakeoff,

    //视频控制
    stopVideo,
    startVideo,


    //拍照
    takePhoto,


    flightPlan,

    //指点飞行
    startWriting,
    waypointBack,
    removeAllWaypoint,
    stopWaypointFly,

    landPushing,
    landPushEnd,

    //取消写入航点
    cancelWrite,
    youcansetexceptmap,
    // 稳定
    modechange2,
    // 解锁
    newUnlock,
    // 起飞
    newTakeoff,
    please_cancel_companion,
    //错误处理
    myerror,
    ;
    public Map<String, String> args;
    private LatLng flyToPoint;
    /**
     * The parameter shadows the args field, which stays unchanged, and a null map returns at once
     * and keeps the previous channel list. Keys must match Channel names exactly, since EnumUtils
     * returns null otherwise, and unknown keys are skipped. Values are parsed as float and
     * truncated, so "1500.9" gives 1500 and "-3.9" gives -3; text that is not a number gives 1500.
     */
    public void setChannel(Map<String, String> args) {
        if (args == null) {
            return;
        }
        channels.clear();
        for (String key : args.keySet()) {
            System.out.println("key= " + key + " and value= " + args.get(key));
            Channel channel = EnumUtils.getEnum(Channel.class, key);
            if (channel == null) {
                continue;
            }

            int value;
            try {
                value  = (int) Float.parseFloat(args.get(key));
                channel.setValue(value);
            } catch (NumberFormatException e) {
                LogUtils.d("number error " + e.getMessage());
                channel.setValue(1500);
            }

            channels.add(channel);
        }

    }

    private List<Channel> channels = new ArrayList<>();
    /**
     * Returns the live list, not a copy.
     */
    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * 直接设置某个通道
     */
    public enum Channel {
        ch1(1500),
        ch2(1500),
        ch3(1500),
        ch4(1500),
        ch5(1500),
        ch6(1500),
        ch7(1500),
        ch8(1500),
        ;
        private int value;

        Channel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    /**
     * 获取飞行点
     */
    public LatLng getFlyToPoint() {
        return flyToPoint;
    }

    public void setFlyToPoint(LatLng flyToPoint) {
        this.flyToPoint = flyToPoint;
    }
}
