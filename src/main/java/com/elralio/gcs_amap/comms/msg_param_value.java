package com.elralio.gcs_amap.comms;

/**
 * 来自系统(飞控)自己消息。之前也许要收到PARAM_REQUEST_READ消息。也可以通过PARAM_SET 引发
 */ 
public class msg_param_value extends GhostMessage {
	
	private static final long serialVersionUID = 22L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_PARAM_VALUE = 22;
	/**
	 * 25 = 16 name + 4 value + 1 type + 2 count + 2 index.
	 */
	public static final int MessageLength  = 25;

	/**<  参数名 - 16字符长*/
	public byte[] param_id = new byte[16];
	/**<  参数值 */
	public float param_value;
	/**<  参数类型. MAV_PARAM_TYPE枚举 */
	public int param_type;
	/**<system 中onboard param 的的总数 */
	public short param_count;
	/**<  参数index。 (0xffff -1)(Ghost 标识一个不知道index的参数id) */
	public short param_index;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_param_value() {
		messageType = Ghost_MSG_ID_PARAM_VALUE;
		messageLength = MessageLength;
	}

}
