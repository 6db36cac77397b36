/*
 * Pairs a file name with an int download position, both in private fields.
 */
package com.app.elralio.copter.activitys.share.packet.broadcast;

public class FileMsgPacket {
	private String mFileName;
	private int mDownloadCurrPos;
}
