package com.elralio.gcs_amap.comms;

/**
 * 参数设置：设置一个参数的值（通过ID）。 明确的接口协议。
 */ 
public class msg_param_set extends GhostMessage {
	
	private static final long serialVersionUID = 23L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_PARAM_SET = 23;
	/**
	 * 23 = 2 ids + 16 name + 4 float + 1 type.
	 */
	public static final int MessageLength  = 23;

	/**<  目标系统id */
	public int target_system;
	/**<  目标组件id */
	public int target_component;
	/**<  参数名 - 16字符长*/
	public byte[] param_id = new byte[16];
	/**<  数值 */
	public float param_value;
	/**<  参数类型. MAV_PARAM_TYPE ENUM 类型.*/
	public int param_type;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_param_set() {
		messageType = Ghost_MSG_ID_PARAM_SET;
		messageLength = MessageLength;
	}

}
