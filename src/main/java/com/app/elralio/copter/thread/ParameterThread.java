/*
 * Sends waypoint and parameter commands to the copter from a queue, one at a time, from a worker
 * thread. Each Parameter's type picks one CopterClient call: writing the first or takeoff
 * waypoint, reading a waypoint, setting the waypoint count, or writing or reading a named
 * parameter. SET_TAKEOFF_ALT instead only saves the value in preferences. Items taken while
 * Bluetooth is disconnected are discarded, not retried.
 */
package com.app.elralio.copter.thread;

import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.bean.Parameter;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.elralio.gcs_amap.comms.GhostCmd;
import com.elralio.gcs_amap.comms.GhostFrame;

import java.util.concurrent.LinkedBlockingQueue;

public class ParameterThread extends BaseThread {

    public static LinkedBlockingQueue<Parameter> Parameter_queue = new LinkedBlockingQueue<Parameter>();

    @Override
    public void run() {
        while (true) {
            try {
                Parameter para = Parameter_queue.take();
                // The check happens after take, so an item dequeued while disconnected is lost.
                if (BaseActivity.isConnectBluetooth()) {
                    switch (para.getType()) {
                        case SET_FIRST_WP:
                            // Sets entry 0 as a plain waypoint at zero coordinates in the GLOBAL
                            // frame.
                            BaseActivity.copterClient.SetWP(0.0, 0.0, (short)0, 0.0f, (short)GhostCmd.WAYPOINT.getValue(), (short) GhostFrame.GLOBAL.getValue());
                            break;
                        case SET_SECOND_WP:
                            if (para != null) {
                                // Sets entry 1 as a takeoff using the Parameter's value, in the
                                // frame relative to altitude.
                                BaseActivity.copterClient.SetWP(0.0, 0.0, (short) 1, para.getValue(), (short) GhostCmd.TAKEOFF.getValue(), (short) GhostFrame.GLOBAL_RELATIVE_ALT.getValue());
                            }
                            break;
                        case GET_WP:
                            if (para != null) {
                                BaseActivity.copterClient.GetWP((short) para.getWp_index());
                            }
                            break;
                        case SET_WAP_POINT_COUNT:
                            if (para != null) {
                                BaseActivity.copterClient.setWPCount((short) para.getWay_point_count());
                            }
                            break;
                        case WRITE_PARAMETER:
                            if (para != null) {
                                BaseActivity.copterClient.setParamA(para.getKey(), para.getValue());
                            }
                            break;
                        case SET_TAKEOFF_ALT:
                            if (para != null) {
                                // The value is truncated to int and stored locally under the
                                // Parameter's key; nothing is sent to the copter.
                                PreferenceUtil.putInt(para.getKey(), (int) para.getValue());
                            }
                            break;
                        case READ_PARAMETER:
                            if (para != null) {
                                BaseActivity.copterClient.request_read(para.getKey());
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Waits 100 ms after every item, whether or not it was sent, so commands go out at
                // most about ten per second.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
