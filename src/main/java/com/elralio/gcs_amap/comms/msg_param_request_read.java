package com.elralio.gcs_amap.comms;

/**
 * 通过名字和index 请求读取参数。
 */ 
public class msg_param_request_read extends GhostMessage {
	
	private static final long serialVersionUID = 20L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_PARAM_REQUEST_READ = 20;
	/**
	 * 20 = 2 ids + 2 index + 16 name bytes.
	 */
	public static final int MessageLength  = 20;

	/**<  目标系统id */
	public int target_system;
	/**<  目标组件id */
	public int target_component;
	/**<  参数索引. N/A: -1. */
	public short param_index;
	/**<  参数ID (Ghost 参数名，这是一个字符串，不是浮点型). */
	public byte[] param_id = new byte[16];


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_param_request_read() {
		messageType = Ghost_MSG_ID_PARAM_REQUEST_READ;
		messageLength = MessageLength;
	}

}
