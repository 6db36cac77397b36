package com.elralio.gcs_amap.comms;

/**
 * 航点传输，传送航点数量。广播目的地
 */ 
public class msg_mission_count extends GhostMessage {
	
	private static final long serialVersionUID = 44L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_MISSION_COUNT = 44;
	/**
	 * 4 bytes: two 1-byte ids and a 2-byte count.
	 */
	public static final int MessageLength  = 4;

	/**<  目标系统 ID*/
	public int target_system;
	/**<  目标组件 ID*/
	public int target_component;
	/**<  航点数量*/
	public short count;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_mission_count() {
		messageType = Ghost_MSG_ID_MISSION_COUNT;
		messageLength = MessageLength;
	}

}
