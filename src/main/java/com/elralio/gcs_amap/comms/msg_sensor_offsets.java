package com.elralio.gcs_amap.comms;

/**
 * 传感器偏移量（罗盘、陀螺仪、加速度计的校准值）。
 */ 
public class msg_sensor_offsets extends GhostMessage {
	
	/**
	 * Equals the message ID, 150.
	 */
	private static final long serialVersionUID = 150L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_SENSOR_OFFSETS = 150;
	/**
	 * 42 = 4 declination + 2 × 4 raw press/temp + 6 × 4 calibration floats + 3 × 2 mag offsets.
	 */
	public static final int MessageLength  = 42;

	/**<  磁偏角, radians */
	public float mag_declination;
	/**<  原始气压值 */
	public int raw_press;
	/**<  原始温度值 */
	public int raw_temp;
	/**<  陀螺仪 X 校准值 */
	public float gyro_cal_x;
	/**<  陀螺仪 Y 校准值 */
	public float gyro_cal_y;
	/**<  陀螺仪 Z 校准值 */
	public float gyro_cal_z;
	/**<  加速度计 X 校准值 */
	public float accel_cal_x;
	/**<  加速度计 Y 校准值 */
	public float accel_cal_y;
	/**<  加速度计 Z 校准值 */
	public float accel_cal_z;
	/**<  罗盘 X 偏移 */
	public short mag_ofs_x;
	/**<  罗盘 Y 偏移 */
	public short mag_ofs_y;
	/**<  罗盘 Z 偏移 */
	public short mag_ofs_z;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_sensor_offsets() {
		messageType = Ghost_MSG_ID_SENSOR_OFFSETS;
		// 42 = 4 + 8 + 24 + 6: raw_press and raw_temp are the 4-byte pair, and the mag offsets are
		// the 2-byte trio.
		messageLength = MessageLength;
	}

}
