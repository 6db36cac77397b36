package com.elralio.gcs_amap.comms;

/**
 * gps水平和垂直位置信息,由GPS原始数据而来。这里所有距离的单位都是毫米。
 */ 
public class msg_gps_raw_int extends GhostMessage {
	
	/**
	 * 30 bytes on the wire. Every field below is encoded narrower than its Java type.
	 */
	private static final long serialVersionUID = 24L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_GPS_RAW_INT = 24;
	public static final int MessageLength  = 30;

	/**<  数据生成的时间戳(微秒)// 1例: 0: 没有数据，或者0的时间*/
	public long time_usec;
	/**<  0-1: 喜啊了GPS，2D锁，2-3: 2D或者3D锁。GPS_FIX_TYPE枚举*/
	public int fix_type;
	/**<  纬度,单位 1E7 degrees */
	public long lat;
	/**<  经度,单位 1E7 degrees*/
	public long lon;
	/**<  AMSL (not WGS84 - 这个解释可以去GHOST_INT中进行关键字搜索)。  mm*/
	public long alt;
	/**<  该值为0，或者UINT16_MAX，代表HDOP 代表远处的GPS，远处的1毫米表示太空中使用100万分之1度的 lat/lon。*/
	public int eph;
	/**<  垂直维度误差。VDOP 代表远处的GPS，远处的1毫米表示太空中使用100万分之1度的 lat/lon。*/
	public int epv;
	/**<  GPS 的对地速度。如果没有空速传感器，那么就使用这个GPS数据。cm/s */
	public int vel;
	/**<  当前运动的方向。单位: degrees * 100 */
	public int cog;
	/**<  可见卫星数. */
	public int satellites_visible;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_gps_raw_int() {
		messageType = Ghost_MSG_ID_GPS_RAW_INT;
		messageLength = MessageLength;
	}

}
