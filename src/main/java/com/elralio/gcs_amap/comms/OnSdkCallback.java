/*
 * Result of an operation with no payload; failure gives no reason.
 */
package com.elralio.gcs_amap.comms;

/**
 * 操作结果回调
 */
public interface OnSdkCallback {
    void onSuccess();

    void onFailure();
}
