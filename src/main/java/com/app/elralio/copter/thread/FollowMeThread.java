/*
 * Steers the copter toward the phone in follow-me mode, using each item taken from the queue only
 * as a trigger to recompute. While Bluetooth is connected and the copter is armed, it finds the
 * bearing and distance from the copter to the phone and to the phone's position shifted by the
 * static offsets. It sets roll and pitch only when the copter's heading is within 15 degrees of
 * the bearing to the phone. It also aims the camera channel from the altitude and distance, and
 * sends the bearing as the heading.
 */
package com.app.elralio.copter.thread;

import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.CopterUtil;
import com.elralio.gcs_amap.comms.CopterClient;

import java.util.concurrent.LinkedBlockingQueue;

public class FollowMeThread extends BaseThread {

    /**
     * Only the arrival of an item matters; the string itself is never read.
     */
    public static LinkedBlockingQueue<String> Follow_queue = new LinkedBlockingQueue<String>();
    double cameraPitch;
    @Override
    public void run() {
        while (true) {
            try {
                String SensorBean = Follow_queue.take();
                if (GhostBaseActivity.isConnectBluetooth() && CopterClient.armed) {
                    LatLng myLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                    double tg_angle = CopterUtil.newInstance().CalcAngle(myLatLng, GhostBaseActivity.phoneLocation);
                    double distance_final = CopterUtil.newInstance().CalcDistance(myLatLng, GhostBaseActivity.phoneLocation);

                    LatLng myRelativePosition = new LatLng(GhostBaseActivity.phoneLocation.latitude + GhostBaseActivity.Latoffset, GhostBaseActivity.phoneLocation.longitude + GhostBaseActivity.Longoffset);
                    double angle_relative = CopterUtil.newInstance().CalcAngle(myLatLng, myRelativePosition);
                    double distance_relative = CopterUtil.newInstance().CalcDistance(myLatLng, myRelativePosition);
                    int foRoll = 0;
                    int foPitch = 0;

                    // Turns the bearing from radians into degrees and compares it with the copter
                    // heading, going the shorter way round. For example, 350 against 5 gives 345,
                    // and min(345, 15) is 15, which does not pass.
                    double headingDiff = Math.abs(180 * tg_angle / Math.PI - GhostBaseActivity.copterInBear) % 360;
                    if (Math.min(headingDiff, 360 - headingDiff) < 15) {
                        // A distance of 15 gives full output of 400. For example, with the target
                        // straight ahead at a distance of 7.5, foPitch is 200, foRoll is 0 and
                        // ch2out becomes 1300.
                        foRoll = (int) (Math.sin(angle_relative - GhostBaseActivity.copterInBear * Math.PI / 180) * distance_relative / 15 * 400);
                        foPitch = (int) (Math.cos(angle_relative - GhostBaseActivity.copterInBear * Math.PI / 180) * distance_relative / 15 * 400);

                        // The larger axis is limited to ±400 and the smaller one is scaled by the
                        // same ratio, so the direction is kept. For example, 800 and 200 become
                        // 400 and 100, using integer division.
                        if (Math.abs(foRoll) > Math.abs(foPitch)) {
                            if (Math.abs(foRoll) > 400) {
                                foPitch = foPitch * 400 / Math.abs(foRoll);
                                if (foRoll > 0) {
                                    foRoll = 400;
                                } else {
                                    foRoll = -400;
                                }
                            }
                        } else {
                            if (Math.abs(foPitch) > 400) {
                                foRoll = foRoll * 400 / Math.abs(foPitch);
                                if (foPitch > 0) {
                                    foPitch = 400;
                                } else {
                                    foPitch = -400;
                                }
                            }
                        }
                        CopterClient.ch1out = (short) (foRoll + 1500);
                        CopterClient.ch2out = (short) (1500 - foPitch);
                    } else {
                        CopterClient.ch1out = 1500;
                        CopterClient.ch2out = 1500;
                    }
                    double ratio=1.5707963267948966d;
                    // atan gives up to π/2, the value of ratio, so the result runs from 0 to 400.
                    // For example, altitude equal to distance gives π/4, which maps to 200 and
                    // sets ch7out to 1700.
                    cameraPitch=Math.atan(CopterClient.alt/distance_final)/ratio*400;
                    if (cameraPitch>400) cameraPitch=400;
                    CopterClient.ch7out = (short) (1500+cameraPitch);
                    // The bearing is turned from radians into degrees before it is sent as the
                    // heading.
                    GhostBaseActivity.copterClient.SetMobileOutHead((float) (CopterClient.rad2deg * tg_angle));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
