package com.elralio.gcs_amap.comms;

/**
 *
 *  航点传输确认
 */ 
public class msg_mission_ack extends GhostMessage {
	
	private static final long serialVersionUID = 47L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_MISSION_ACK = 47;
	/**
	 * 3 bytes: target system, target component and type, one byte each.
	 */
	public static final int MessageLength  = 3;

	/**<  目标系统 ID */
	public int target_system;
	/**<  目标组件 ID */
	public int target_component;
	/**<  航点类型 */
	public int type;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_mission_ack() {
		messageType = Ghost_MSG_ID_MISSION_ACK;
		messageLength = MessageLength;
	}

}
