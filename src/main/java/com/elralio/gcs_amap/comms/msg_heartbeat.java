package com.elralio.gcs_amap.comms;

/**
 * 心跳包，表示系统状态。可以把系统也表示为人。
 */
public class msg_heartbeat extends GhostMessage {
	
	private static final long serialVersionUID = 0L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_HEARTBEAT = 0;
	/**
	 * 9 bytes on the wire, even though type and autopilot are enums in Java.
	 */
	public static final int MessageLength  = 9;

	/**<  飞机类型，MAV_TYPE 枚举 */
	public CopterClient.MAV_TYPE type;
	/**<  飞机自驾仪类型， MAV_AUTOPILOT 枚举*/
	public CopterClient.MAV_AUTOPILOT autopilot;
	/**<  来自MAV_MODE_FLAG 常规系统状态在该过程中可以是主动的*/
	public int base_mode;
	/**<  来自飞控固件。A bitfield for use for autopilot-specific flags. 位字段，用于与自动驾驶相关的标志*/
	public int custom_mode;
	/**<  系统状态. MAV_STATE 枚举 */
	public int system_status;
	/**<  固件版本号。协议版本，也就是 Heartbeat 的版本号。mavlink中协议/版本相同提供相同的属性。*/
	public int Ghost_version;

	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_heartbeat() {
		messageType = Ghost_MSG_ID_HEARTBEAT;
		messageLength = MessageLength;
	}

}
