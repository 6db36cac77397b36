/*
 * Holds a camera reply message with type 182. init copies bytes 6 to 9 of a received buffer into
 * seq, length, command and response, and toString prints them for logging.
 */
package com.elralio.gcs_amap.comms;

/**
 * 摄像头接收到的相机mavlink回复包数据结构 msgid=182
 */
public class ReceivedCameraPacket extends GhostMessage{
    public static final int ID = 182;
    public byte seq;
    public byte length;
    public byte command;
    public byte response;
    public byte[] data = new byte[6];

    public ReceivedCameraPacket() {
        this.messageType = ID;
        this.messageLength = 10;
    }

    /**
     * Reads offsets 6 to 9, so buf must hold at least 10 bytes or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void init(byte[] buf) {
        this.seq = buf[6];
        this.length = buf[7];
        this.command = buf[8];
        this.response = buf[9];
    }

    @Override
    public String toString() {
        return "ReceivedCameraPacket{" +
                "seq=" + seq +
                ", length=" + length +
                ", command=" + command +
                ", response=" + response +
                '}';
    }
}
