package com.elralio.gcs_amap.comms;

/**
 * 自定义遥控命令：通道值加上目标航向和高度（跟随、体感控制时使用）。
 */ 
public class msg_mobile_control extends GhostMessage {
	
	/**
	 * Equals the message ID, 200, as in the other message classes.
	 */
	private static final long serialVersionUID = 200L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_MOBILE_CONTROL = 200;
	/**
	 * 26 = yaw 4 + alt 4 + 8 × 2 channels + target system 1 + target component 1.
	 */
	public static final int MessageLength  = 26;

	/**<  目标航向, degrees */
	public float yaw;
	/**<  目标高度, m */
	public float alt;
	/**<  通道1值, 微秒 */
	public short chan1_raw;
	/**<  通道2值, 微秒 */
	public short chan2_raw;
	/**<  通道3值（油门）, 微秒 */
	public short chan3_raw;
	/**<  通道4值, 微秒 */
	public short chan4_raw;
	/**<  通道5值, 微秒 */
	public short chan5_raw;
	/**<  通道6值, 微秒 */
	public short chan6_raw;
	/**<  通道7值, 微秒 */
	public short chan7_raw;
	/**<  通道8值, 微秒 */
	public short chan8_raw;
	/**<  目标系统id */
	public int target_system;
	/**<  目标组件id */
	public int target_component;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_mobile_control() {
		messageType = Ghost_MSG_ID_MOBILE_CONTROL;
		// 26 wire bytes; target_system and target_component are ints here but one byte each in the
		// count.
		messageLength = MessageLength;
	}

}
