package com.elralio.gcs_amap.comms;

/**
 * 设置模式
  */ 
public class msg_set_mode extends GhostMessage {
	
	private static final long serialVersionUID = 11L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_SET_MODE = 11;
	/**
	 * 6 = 1 target + 1 base_mode + 4 custom_mode.
	 */
	public static final int MessageLength  = 6;

	/**<  系统id */
	public int target_system;
	/**<  航点模式MAV_MODE枚举. */
	public int base_mode;
	/**<  飞机自定义模式 */
	public int custom_mode;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_set_mode() {
		messageType = Ghost_MSG_ID_SET_MODE;
		messageLength = MessageLength;
	}

}
