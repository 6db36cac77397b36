/*
 * Holds one file's name and a download position as private fields with no accessors.
 */
package com.app.elralio.copter.activitys.camera.packet.broadcast;

/**
 * 类或接口说明：包含广播信息的每个Item打包器
 */
public class FileMsgPacket {
    private int mDownloadCurrPos;
    private String mFileName;
}
