package com.elralio.gcs_amap.comms;

/**
 * 常规飞行数据。此消息的目标是服务于常规飞行的HUD可视化： 与速度和方向相关。
 */ 
public class msg_vfr_hud extends GhostMessage {
	
	private static final long serialVersionUID = 74L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_VFR_HUD = 74;
	/**
	 * 20 = 4 floats × 4 + heading 2 + throttle 2.
	 */
	public static final int MessageLength  = 20;

	/**<  当前空速. m/s */
	public float airspeed;
	/**<  当前的地速. m/s */
	public float groundspeed;
	/**<  当前同一水平面上的航向. [0..360] degrees */
	public int heading;
	/**<  Current throttle setting in integer percent, 0 to 100 */
	public int throttle;
	/**<  当前高度. m */
	public float alt;
	/**<  垂直速度. m/s */
	public float climb;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_vfr_hud() {
		messageType = Ghost_MSG_ID_VFR_HUD;
		messageLength = MessageLength;
	}

}
