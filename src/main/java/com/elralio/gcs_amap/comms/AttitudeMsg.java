package com.elralio.gcs_amap.comms;

/**
 * 姿态（MAVLink ATTITUDE）。线上为弧度，CopterClient 解包时换算成角度存入。
 */ 
public class AttitudeMsg extends GhostMessage {
	
	/**
	 * Changing this breaks reading instances serialized with the old value.
	 */
	private static final long serialVersionUID = 30L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_ATTITUDE = 30;
	/**
	 * 28 = 4 time_boot_ms + 6 floats (roll, pitch, yaw and their speeds). Only the angles are
	 * decoded; the low 16 bits of time_boot_ms carry the motor-balance nibbles.
	 */
	public static final int MessageLength  = 28;

	/**<  横滚角, degrees */
	public float roll;
	/**<  俯仰角, degrees */
	public float pitch;
	/**<  航向角, degrees [0..360) */
	public float yaw;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public AttitudeMsg() {
		// Every instance carries ATTITUDE's id 30 and its full 28-byte payload length, not just
		// the three stored floats.
		messageType = Ghost_MSG_ID_ATTITUDE;
		messageLength = MessageLength;
	}

}
