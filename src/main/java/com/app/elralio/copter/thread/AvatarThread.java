/*
 * Turns each queued phone tilt sample into stick channel outputs and a heading for the copter, on
 * a worker thread that blocks on the shared queue. Roll and pitch are limited to ±45 degrees and
 * scaled to an offset of up to 400 around 1500. The flight mode, the low battery return and
 * landing flags, and the static captured headings together decide whether the tilt is applied at
 * full or half strength or replaced by neutral sticks with a held heading. The results are written
 * into static CopterClient fields, and each sample ends with a heading sent through
 * SetMobileOutHead.
 */
package com.app.elralio.copter.thread;

import android.os.Vibrator;

import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.SensorBean;
import com.app.elralio.copter.thread.base.BaseThread;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;

import java.util.concurrent.LinkedBlockingQueue;

public class AvatarThread extends BaseThread {

    /**
     * Filled by other threads; run blocks on take until a sample arrives, so samples are handled
     * one at a time in arrival order.
     */
    public static LinkedBlockingQueue<SensorBean> Sensor_queue = new LinkedBlockingQueue<SensorBean>();
    private static final double angle_max = 45.0;//最大手机角度
    private static final double angle_cut = 60.0;//超过此角度震动提醒
    private static final double angle_85 = 85.0;//超过此角度不输出
    /**
     * Read on every sample; this class never sets it.
     */
    public static boolean isUrgentLoiter = false;
    /**
     * Marker meaning no heading has been captured yet; inBear and landInBear are compared against
     * it to decide whether to take a new heading.
     */
    private static final float INBEAR_INDEX = -999f;
    private static float inBear = INBEAR_INDEX;
    private static float landInBear = INBEAR_INDEX;
    long angle_control_time=0;
    boolean channelFlag = true;
    Vibrator vibrator = null;

    @Override
    public void run() {
        while (true) {
            try {
                SensorBean sensorBean = Sensor_queue.take();
                // Samples that arrive while disarmed or while follow-me is active are dropped, not
                // held back for later.
                if (!CopterClient.armed || GhostBaseActivity.bFollowMe) {
                    continue;
                }
                // During an urgent loiter the tilt is ignored; the sample is dropped after this
                // block whatever the mode.
                if (isUrgentLoiter) {
                    if (CopterClient.mode != null && CopterClient.mode != FlightMode.NORMAL) {
                        // Only the first sample of a loiter stores its heading, so the copter
                        // keeps that heading until the loiter ends.
                        if (inBear == INBEAR_INDEX) {
                            inBear = sensorBean.getInbear();
                        }
                        CopterClient.ch1out = 1500;
                        CopterClient.ch2out = 1500;
                        CopterClient.ch4out = 1500;
                        BaseActivity.copterClient.SetMobileOutHead(inBear);
                    }
                    continue;
                }
                // Clearing the marker here means the next urgent loiter captures a fresh heading
                // instead of reusing an old one.
                inBear = INBEAR_INDEX;
                float mRoll = sensorBean.getmRoll(); // 手机横滚角
                float mPitch = sensorBean.getmPitch(); // 手机俯仰角
                short ch1outDiv;
                short ch2outDiv;
                float triRoll = mRoll, triPitch = mPitch;
                //计算角度在正负angle_max之间
                if (Math.abs(mRoll) > angle_max) {

                    if (mRoll > 0) {
                        triRoll = (float) angle_max;
                    } else triRoll = -(float) angle_max;
                }
                if (Math.abs(mPitch) > angle_max) {
                    if (mPitch > 0) {
                        triPitch = (float) angle_max;
                    } else triPitch = -(float) angle_max;
                }
                // Uses the raw angles, not the limited ones, so tilting past 60 degrees vibrates
                // even though the output stays at the 45 degree limit.
                if(Math.abs(sensorBean.getmRoll())>angle_cut||Math.abs(sensorBean.getmPitch())>angle_cut){
                    vibrator=(Vibrator)App.context.getSystemService("vibrator");
                    long [] pattern={0,100};
                    // Pattern {0,100} with repeat -1 gives one 100 ms pulse with no delay; a fresh
                    // pulse is started for every sample above the threshold.
                    vibrator.vibrate(pattern,-1);
                }
                // Beyond 85 degrees both axes are zeroed, so the sticks go back to neutral instead
                // of holding full deflection.
                if(Math.abs(sensorBean.getmRoll())>angle_85||Math.abs(sensorBean.getmPitch())>angle_85){
                    triPitch = triRoll = 0;
                }
                // Modes not listed fall to default and leave every channel at the value it already
                // had.
                switch (CopterClient.mode) {
                    case AUTO:
                        CopterClient.ch1out = 1500;
                        CopterClient.ch2out = 1500;
                        CopterClient.ch3out = 1500;
                        CopterClient.ch4out = 1500;
                        break;
                    case LOITER:
                    case ALT_HOLD:
                        // A tilt of ±45 maps to ±400; for example, 22.5 degrees gives 200. The int
                        // cast truncates toward zero.
                        ch1outDiv = (short) (int) (triRoll / angle_max * 400);
                        ch2outDiv = (short) (int) (triPitch / angle_max * 400);
                        if (GhostBaseActivity.isLowBatteryRtl) {
                            // Once a landing is pushed or a low battery landing is under way, the
                            // tilt steers normally; before that, the sticks stay neutral and the
                            // heading stays frozen.
                            if (GhostBaseActivity.landPush || GhostBaseActivity.copterClient.isLowBatteryLand()) {
                                landInBear = INBEAR_INDEX;
                                CopterClient.ch1out = (short) (1500 - ch1outDiv);
                                CopterClient.ch2out = (short) (1500 - ch2outDiv);
                            } else {
                                if (landInBear == INBEAR_INDEX) {
                                    landInBear = sensorBean.getInbear();
                                }
                                // Replaces the sample's heading, so the SetMobileOutHead call at
                                // the end sends the frozen heading rather than the phone's.
                                sensorBean.setInbear(landInBear);
                                CopterClient.ch1out = (short) (1500);
                                CopterClient.ch2out = (short) (1500);
                            }
                        } else {
                            if (sensorBean.getManualMode() == CopterSetting.ManualMode.Outdoor) {
                                CopterClient.ch1out = (short) (1500 - ch1outDiv);
                                CopterClient.ch2out = (short) (1500 - ch2outDiv);
                            } else {
                                // Any manual mode other than Outdoor halves the response. For
                                // example, a div of 200 gives 1400 here instead of 1300.
                                CopterClient.ch1out = (short) (1500 - ch1outDiv / 2);
                                CopterClient.ch2out = (short) (1500 - ch2outDiv / 2);
                            }
                            landInBear = INBEAR_INDEX;
                        }
                        break;
                    case RTL:
                        // Clearing landInBear lets the next frozen-heading phase take a new
                        // heading. ch4out is not reset in this branch.
                        landInBear = INBEAR_INDEX;
                        CopterClient.ch1out = 1500;
                        CopterClient.ch2out = 1500;
                        CopterClient.ch3out = 1500;
                        break;
                    case LAND:
                        ch1outDiv = (short) (int) (triRoll / angle_max * 400);
                        ch2outDiv = (short) (int) (triPitch / angle_max * 400);
                        // Until the copter reports the GPS mode change, landing tilt is applied
                        // directly. After it, the handling matches the low battery branch above.
                        if (!GhostBaseActivity.copterClient.isAlreadyChangeGpsMode()) {
                            landInBear = INBEAR_INDEX;
                            CopterClient.ch1out = (short) (1500 - ch1outDiv);
                            CopterClient.ch2out = (short) (1500 - ch2outDiv);
                        } else {
                            if (GhostBaseActivity.landPush) {
                                landInBear = INBEAR_INDEX;
                                CopterClient.ch1out = (short) (1500 - ch1outDiv);
                                CopterClient.ch2out = (short) (1500 - ch2outDiv);
                            } else {
                                if (landInBear == INBEAR_INDEX) {
                                    landInBear = sensorBean.getInbear();
                                }
                                sensorBean.setInbear(landInBear);
                                CopterClient.ch1out = (short) (1500);
                                CopterClient.ch2out = (short) (1500);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Keeps ch1out and ch2out within 1100–1900, whichever branch set them or whatever
                // value they kept from earlier.
                if (CopterClient.ch1out > 1900) CopterClient.ch1out = 1900;
                if (CopterClient.ch1out < 1100) CopterClient.ch1out = 1100;
                if (CopterClient.ch2out > 1900) CopterClient.ch2out = 1900;
                if (CopterClient.ch2out < 1100) CopterClient.ch2out = 1100;
                BaseActivity.copterClient.SetMobileOutHead(sensorBean.getInbear());
            } catch (InterruptedException e) {
            }
        }
    }
}
