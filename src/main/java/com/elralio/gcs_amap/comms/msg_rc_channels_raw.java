package com.elralio.gcs_amap.comms;

/**
 * 遥控通道原始值。通道值由 CopterClient 解包时直接存入 ch1in..ch8in，本消息只用来通知。
 */ 
public class msg_rc_channels_raw extends GhostMessage {
	
	/**
	 * Equals the message ID, 35.
	 */
	private static final long serialVersionUID = 35L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_RC_CHANNELS_RAW = 35;
	/**
	 * 22 = 4 time_boot_ms + 8 × 2 channels + port 1 + rssi 1.
	 */
	public static final int MessageLength  = 22;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_rc_channels_raw() {
		messageType = Ghost_MSG_ID_RC_CHANNELS_RAW;
		// Counts all 22 payload bytes, though the values are stored elsewhere.
		messageLength = MessageLength;
	}

}
