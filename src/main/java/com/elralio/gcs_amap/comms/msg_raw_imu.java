package com.elralio.gcs_amap.comms;

/**
 * 原始 IMU 数据：9 轴传感器（加速度、陀螺仪、磁罗盘）未经换算的读数。
 */ 
public class msg_raw_imu extends GhostMessage {
	
	/**
	 * Equals the message ID, 27, following the other message classes.
	 */
	private static final long serialVersionUID = 27L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_RAW_IMU = 27;
	/**
	 * 26 = 8 time_usec + 9 × 2 sensor values. The timestamp is not decoded.
	 */
	public static final int MessageLength  = 26;

	/**<  X 轴加速度 (raw) */
	public short xacc;
	/**<  Y 轴加速度 (raw) */
	public short yacc;
	/**<  Z 轴加速度 (raw) */
	public short zacc;
	/**<  X 轴角速度 (raw) */
	public short xgyro;
	/**<  Y 轴角速度 (raw) */
	public short ygyro;
	/**<  Z 轴角速度 (raw) */
	public short zgyro;
	/**<  X 轴磁场 (raw) */
	public short xmag;
	/**<  Y 轴磁场 (raw) */
	public short ymag;
	/**<  Z 轴磁场 (raw) */
	public short zmag;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_raw_imu() {
		messageType = Ghost_MSG_ID_RAW_IMU;
		// Counts the 8-byte timestamp although no field holds it: 8 + 18 = 26.
		messageLength = MessageLength;
	}

}
