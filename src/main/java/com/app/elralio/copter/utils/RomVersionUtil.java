/*
 * Polls the copter for its firmware version. startRead spawns a thread that sends a
 * FIRMWARE_VERSION read request every 500 ms while Bluetooth is connected. After 10 ticks, about 5
 * seconds, the thread gives up and posts GET_FIRMWAREVERSION_FAILED on the default EventBus.
 * stopRead ends polling through the shared flag. The version is stored with setVersionCode and
 * read with getVersionCode.
 */
package com.app.elralio.copter.utils;

import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

/**
 * 固件版本工具类
 */
public class RomVersionUtil {

    //定义固件版本获取KEY值
    public static final String FIRMWARE_VERSION = "FIRMWARE_VERSION";

    //定义读取TimeOut参数值
    private boolean readFlag = true;        //定义是否继续读取
    /**
     * Drops by one each 500 ms pass. Starting at 10 gives ten request passes before the timeout
     * branch runs.
     */
    private int readTimeOut = 10;            //读取TimeOut倒计时变量
    /**
     * Stays -1 until setVersionCode stores a value.
     */
    private float versionCode = -1;        //当前固件版本号

    //开始读取数据
    public void startRead() {
        // Each call starts a new thread. All threads share readFlag and readTimeOut, so a second
        // start also resets the countdown the first thread sees.
        ReadFirmwareVersionThread mReadFirmwareVersionThread = new ReadFirmwareVersionThread();
        // Reset before start so the new thread does not inherit a stopped flag or an expired
        // countdown from an earlier run.
        readFlag = true;
        readTimeOut = 10;
        mReadFirmwareVersionThread.start();
    }

    //停止读取数据
    public void stopRead() {
        // The thread exits at its next loop check, which comes after its current 500 ms sleep.
        readFlag = false;
    }

    //getVersionCode方法
    public float getVersionCode() {
        return versionCode;
    }

    //setVersionCode方法
    public void setVersionCode(float versionCode) {
        this.versionCode = versionCode;
    }

    class ReadFirmwareVersionThread extends Thread {


        @Override
        public void run() {
            while (readFlag) {
                //判断是否超时
                if (readTimeOut <= 0) {
                    LogUtils.d("ReadFirmwareVersion read time out");
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_FAILED));
                    readFlag = false;
                } else {
                    //没有超时的话，循环读取数据
                    if (BaseActivity.isConnectBluetooth()) {
                        GhostBaseActivity.copterClient.request_read(FIRMWARE_VERSION);
                    }
                }
                // Runs on both branches. After a timeout readFlag is already false, so the loop
                // ends once this sleep finishes.
                readTimeOut--;

                try {
                    sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //定义格式化后获取的版本号字符串
    private String formatRomVersion() {
        return formatRomVersion(versionCode);
    }

    /**
     * Renders the int as hex: first digit, dot, second digit, dot, then the remaining digits as
     * decimal. For example, 4386 is hex 1122, which gives "1.1." plus 0x22 = 34, so "1.1.34".
     * Values below 0x100 have too few digits and make substring throw.
     */
    private String formatRomVersion(float code) {
        int bbb = (int) code;
        String aaa = Integer.toHexString(bbb);
        String ccc = aaa.substring(0, 1) + "." + aaa.substring(1, 2) + "." + Integer.parseInt(aaa.substring(2), 16);
        return ccc;
    }

}
