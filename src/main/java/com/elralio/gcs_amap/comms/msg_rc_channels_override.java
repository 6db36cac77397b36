package com.elralio.gcs_amap.comms;

/**
 * 遥控通道覆盖：用手机发出的通道值代替遥控器的通道值。0: 交还遥控器。
 */ 
public class msg_rc_channels_override extends GhostMessage {
	
	/**
	 * Equals the message ID, 70.
	 */
	private static final long serialVersionUID = 70L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_RC_CHANNELS_OVERRIDE = 70;
	/**
	 * 18 = 8 × 2 channels + target system 1 + target component 1.
	 */
	public static final int MessageLength  = 18;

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
	public msg_rc_channels_override() {
		messageType = Ghost_MSG_ID_RC_CHANNELS_OVERRIDE;
		// 18 = 16 channel bytes + 2 target bytes; a channel sent as 0 hands that channel back to
		// the remote.
		messageLength = MessageLength;
	}

}
