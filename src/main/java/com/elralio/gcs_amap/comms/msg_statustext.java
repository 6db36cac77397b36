package com.elralio.gcs_amap.comms;

/**
 * 地面站状态文本消息。应该用来反馈低优先级的HUD文本消息。
 */
public class msg_statustext extends GhostMessage {
	
	private static final long serialVersionUID = 253L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_STATUSTEXT = 253;
	/**
	 * 51 = 1 severity + 50 text bytes.
	 */
	public static final int MessageLength  = 51;

	/**<  严重性. MAV_SEVERITY 枚举*/
	public int severity;
	/**<  状态文本消息, without null termination character */
	public byte[] text = new byte[50];


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_statustext() {
		messageType = Ghost_MSG_ID_STATUSTEXT;
		messageLength = MessageLength;
	}

}
