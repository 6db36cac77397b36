package com.elralio.gcs_amap.comms;

/**
 * 发送命令（相机指令）的结果回调
 */
public interface OnWriteListener {
    /**
     * Marks completion; onProgress covers the time before it, while the command is carried out.
     */
    void onSuccess();

    void onFailure();

    /**
     * The command was received and is being carried out.
     */
    void onProgress(int current, int total);
}
