package com.elralio.gcs_amap.comms;

/**
 * 第二组 IMU 数据：9 轴传感器换算后的读数。
 */ 
public class msg_scaled_imu2 extends GhostMessage {
	
	/**
	 * Equals the message ID, 116.
	 */
	private static final long serialVersionUID = 116L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_SCALED_IMU2 = 116;
	/**
	 * 22 = 4 time_boot_ms + 9 × 2 sensor values. The timestamp is not decoded.
	 */
	public static final int MessageLength  = 22;

	/**<  X 轴加速度 (mg) */
	public short xacc;
	/**<  Y 轴加速度 (mg) */
	public short yacc;
	/**<  Z 轴加速度 (mg) */
	public short zacc;
	/**<  X 轴角速度 (millirad/s) */
	public short xgyro;
	/**<  Y 轴角速度 (millirad/s) */
	public short ygyro;
	/**<  Z 轴角速度 (millirad/s) */
	public short zgyro;
	/**<  X 轴磁场 (milli tesla) */
	public short xmag;
	/**<  Y 轴磁场 (milli tesla) */
	public short ymag;
	/**<  Z 轴磁场 (milli tesla) */
	public short zmag;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_scaled_imu2() {
		messageType = Ghost_MSG_ID_SCALED_IMU2;
		// Four-byte timestamp plus nine 2-byte values: 4 + 18 = 22. The timestamp is skipped.
		messageLength = MessageLength;
	}

}
