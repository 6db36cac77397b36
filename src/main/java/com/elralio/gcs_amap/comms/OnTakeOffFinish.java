package com.elralio.gcs_amap.comms;

/**
 * 起飞回调
 */
public interface OnTakeOffFinish {
    /**
     * The copter is armed in the takeoff mode.
     */
    void onSuccess();

    /**
     * The copter did not start the takeoff in time.
     */
    void onFailure();

    /**
     * The takeoff height is reached.
     */
    void onFinish();
}
