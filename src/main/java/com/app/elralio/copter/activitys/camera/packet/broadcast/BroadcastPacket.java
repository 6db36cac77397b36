/*
 * Holds a packet id and two FileMsgPacket vectors, with no constructor or accessors declared.
 */
package com.app.elralio.copter.activitys.camera.packet.broadcast;

import java.util.Vector;

public class BroadcastPacket {
    private int mPacketID;
    private Vector<FileMsgPacket> mDownloadPhotoes;
    private Vector<FileMsgPacket> mPreviewPhotoes;
}
