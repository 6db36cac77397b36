package com.elralio.gcs_amap.comms;

/**
 * 航点传输，传送航点（包括起飞点）
 */ 
public class msg_mission_item extends GhostMessage {
	
	private static final long serialVersionUID = 39L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_MISSION_ITEM = 39;
	/**
	 * 37 = 7 floats × 4 + seq 2 + command 2 + 5 single bytes. Keep it in step with any field
	 * change.
	 */
	public static final int MessageLength  = 37;

	/**<  目标系统 ID */
	public int target_system;
	/**<  目标组件 ID */
	public int target_component;
	/**<  航点编号 starting 0 */
	public short seq;
	/**<  航点帧. */
	public int frame;
	/**<  命令。MAV_CMD 枚举*/
	public short command;
	/**<  0:  false, 1:  true*/
	public int current;
	/**<  0: Flight, 1: Ground, 2: Block, 3: Search,  4: Dropping, 5: APSPRAY，6: LAND */
	public int autocontinue;
	/**<  param1. PARAM1, see MAV_CMD enum*/
	public float param1 = 0;
	/**<  param2. PARAM2, see MAV_CMD enum*/
	public float param2 = 0;
	/**<  param3. PARAM3, see MAV_CMD enum*/
	public float param3 = 0;
	/**<  param4. PARAM4, see MAV_CMD enum 保留（未使用）*/
	public float param4 = 0;
	/**<  x （纬度）. PARAM5 / 本地x：x坐标。global: PARAM5, lattitude*/
	public float x;
	/**<  y (经度). PARAM6 / 本地y。global: PARAM6, longtitude*/
	public float y;
	/**<  z (高度). PARAM7 / 本地z。global: PARAM7, altitude (absolute) (m).*/
	public float z;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_mission_item() {
		messageType = Ghost_MSG_ID_MISSION_ITEM;
		messageLength = MessageLength;
	}

}
