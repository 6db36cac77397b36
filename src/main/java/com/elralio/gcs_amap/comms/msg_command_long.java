package com.elralio.gcs_amap.comms;

/**
 * 长命令：带 7 个参数的命令（MAV_CMD），飞控以 COMMAND_ACK 回复。
 */ 
public class msg_command_long extends GhostMessage {
	
	/**
	 * Equals the message ID, 76, the pattern every message class here follows.
	 */
	private static final long serialVersionUID = 76L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_COMMAND_LONG = 76;
	/**
	 * 33 = 7 floats × 4 + command 2 + 3 single bytes (target system, target component,
	 * confirmation).
	 */
	public static final int MessageLength  = 33;

	/**<  参数1, see MAV_CMD enum */
	public float param1;
	/**<  参数2, see MAV_CMD enum */
	public float param2;
	/**<  参数3, see MAV_CMD enum */
	public float param3;
	/**<  参数4, see MAV_CMD enum */
	public float param4;
	/**<  参数5, see MAV_CMD enum */
	public float param5;
	/**<  参数6, see MAV_CMD enum */
	public float param6;
	/**<  参数7, see MAV_CMD enum */
	public float param7;
	/**<  命令ID。MAV_CMD 枚举 */
	public short command;
	/**<  目标系统id */
	public int target_system;
	/**<  目标组件id */
	public int target_component;
	/**<  0: 第一次发送; 1-255: 重发的确认次数 */
	public int confirmation;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_command_long() {
		messageType = Ghost_MSG_ID_COMMAND_LONG;
		// Counts payload bytes on the wire, not memory: the three int fields take one byte each,
		// giving 33.
		messageLength = MessageLength;
	}

}
