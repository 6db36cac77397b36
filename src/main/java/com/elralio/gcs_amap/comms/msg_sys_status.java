package com.elralio.gcs_amap.comms;

/**
 * 飞控系统状态：传感器健康状态、电池电压电流和剩余电量。
 */ 
public class msg_sys_status extends GhostMessage {
	
	/**
	 * Equals the message ID, 1.
	 */
	private static final long serialVersionUID = 1L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_SYS_STATUS = 1;
	/**
	 * 31 = 3 × 4 sensor bitmasks + 9 × 2 (load, voltage, current, drop rate, 5 error counters) + 1
	 * battery_remaining. Only the fields below are decoded.
	 */
	public static final int MessageLength  = 31;

	/**<  机载传感器健康状态位图，1: 正常。MAV_SYS_STATUS_SENSOR */
	public int onboard_control_sensors_health;
	/**<  电池电压，毫伏 */
	public int voltage_battery;
	/**<  电池电流，10 毫安，-1: 未测量 */
	public int current_battery;
	/**<  通信丢包率。此飞控用来传剩余飞行时间 */
	public int drop_rate_comm;
	/**<  通信错误数。此飞控用来传返航剩余飞行时间 */
	public int errors_comm;
	/**<  自定义错误计数1。此飞控用来传降落剩余飞行时间 */
	public int errors_count1;
	/**<  自定义错误计数2。此飞控用来传飞行距离 */
	public int errors_count2;
	/**<  剩余电量百分比，0-100；255 (-1): 未知 */
	public int battery_remaining;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_sys_status() {
		messageType = Ghost_MSG_ID_SYS_STATUS;
		// 31 bytes are on the wire though only eight fields are kept: 12 + 18 + 1.
		messageLength = MessageLength;
	}

}
