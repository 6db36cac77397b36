package com.elralio.gcs_amap.comms;

/**
 * 蓝牙连接结果回调，在 UI 线程上调用
 */
public interface OnBluetoothConnectListener {
    /**
     * Both callbacks run on the UI thread, so they may touch views directly.
     */
    void onSuccess();

    void onFailure();
}
