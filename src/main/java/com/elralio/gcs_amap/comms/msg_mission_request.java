package com.elralio.gcs_amap.comms;

/**
 * 航点请求，要求第seq个航点
 */ 
public class msg_mission_request extends GhostMessage {
	
	private static final long serialVersionUID = 40L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_MISSION_REQUEST = 40;
	/**
	 * 4 bytes: two 1-byte ids plus seq. Answered with the mission item of that seq.
	 */
	public static final int MessageLength  = 4;

	/**<  目标系统 ID */
	public int target_system;
	/**<  目标组件 ID*/
	public int target_component;
	/**<  航点编号 starting 0 */
	public short seq;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_mission_request() {
		messageType = Ghost_MSG_ID_MISSION_REQUEST;
		messageLength = MessageLength;
	}

}
