package com.elralio.gcs_amap.comms;

/**
 *  请求 mission 列表
 */ 
public class msg_mission_request_list extends GhostMessage {
	
	private static final long serialVersionUID = 43L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_MISSION_REQUEST_LIST = 43;
	/**
	 * 2 bytes, holding only the target ids. It starts a mission download.
	 */
	public static final int MessageLength  = 2;

	/**<  目标系统id */
	public int target_system;
	/**<  目标组件id */
	public int target_component;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_mission_request_list() {
		messageType = Ghost_MSG_ID_MISSION_REQUEST_LIST;
		messageLength = MessageLength;
	}

}
