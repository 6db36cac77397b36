/*
 * Pairs a file name with a Bitmap, both kept in private fields.
 */
package com.app.elralio.copter.activitys.share.packet.preview;

import android.graphics.Bitmap;

public class PreviewPacket {
	private String fileName;
	
	// data
	private Bitmap bg;
}
