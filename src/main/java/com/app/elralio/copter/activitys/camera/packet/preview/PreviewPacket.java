/*
 * Pairs a Bitmap with a file name as private fields with no accessors.
 */
package com.app.elralio.copter.activitys.camera.packet.preview;

import android.graphics.Bitmap;

/**
 * 类或接口说明：包含预览信息的每个Item打包器
 */
public class PreviewPacket {
    private Bitmap bg;
    private String fileName;
}
