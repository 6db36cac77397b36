package com.elralio.gcs_amap.comms;

/**
 * 来自飞控本身的回复
 */
public class msg_command_ack extends GhostMessage {
	
	private static final long serialVersionUID = 77L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_COMMAND_ACK = 77;
	/**
	 * Payload length in bytes. It must match the wire format: seq 1, command 2, result 1, giving
	 * 4.
	 */
	public static final int MessageLength = 4;

	/**<  序号*/
	public int seq;
	/**<  MAV_CMD */
	public short command;
	/**<  状态码。MAV_RESULT */
	public int result;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_command_ack() {
		// The type and length set here are what the codec uses to identify and size the message.
		messageType = Ghost_MSG_ID_COMMAND_ACK;
		messageLength = MessageLength;
	}

}
