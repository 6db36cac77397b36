/*
 * Holds a packet id and two vectors of FileMsgPacket, for preview and download photos.
 */
package com.app.elralio.copter.activitys.share.packet.broadcast;

import java.util.Vector;

public class BroadcastPacket {
	private Vector<FileMsgPacket> mPreviewPhotoes;
	private Vector<FileMsgPacket> mDownloadPhotoes;
	
	private int mPacketID;
}
