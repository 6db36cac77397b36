/*
 * Builds a camera command message with type 183. Callers set seq, length, command and ack, then
 * setPacketContent writes them into bytes 6 to 9 of an outgoing buffer.
 */
package com.elralio.gcs_amap.comms;

/**
 * 发送给摄像头的mavlink相机指令数据结构 msgid=183
 */
public class SendedCameraPacket extends GhostMessage {
    public static final int ID = 183;
    public static int baseSeq = 0;
    public byte seq = 0;
    public byte length;
    public byte command;
    public boolean ack = true;
    public byte[] data = new byte[7];


    public SendedCameraPacket() {
        this.messageType = ID;
        this.messageLength = 10;
    }

    public void setPacketContent(byte[] buf) {
        buf[6] = this.seq;
        buf[7] = this.length;
        buf[8] = this.command;
        // ack is encoded as one byte: true gives 1 and false gives 0.
        buf[9] = (byte) (this.ack ? 0x01 : 0x00);
    }

    public SendedCameraPacket(int seq, int len, int cmd){
        this();
        // The cast keeps only the low eight bits, so a seq of 300 is stored as 44.
        this.seq = (byte) seq;
        this.length = (byte) len;
        this.command = (byte) cmd;
    }

    @Override
    public String toString() {
        return "SendedCameraPacket{" +
                "seq=" + seq +
                ", length=" + length +
                ", command=" + command +
                ", ack=" + ack +
                '}';
    }
}
