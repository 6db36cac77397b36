package com.elralio.gcs_amap.comms;

/**
 *  请求流：要求向地面站发送特定的流
 */ 
public class msg_request_data_stream extends GhostMessage {
	
	private static final long serialVersionUID = 66L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_REQUEST_DATA_STREAM = 66;
	/**
	 * 6 bytes. The enums are encoded as numbers on the wire.
	 */
	public static final int MessageLength  = 6;

	/**<  目标系统id */
	public int target_system;
	/**<  目标组件id */
	public int target_component;
	/**<  要请求的流ID. MAV_DATA_STREAM 枚举*/
	public CopterClient.MAV_DATA_STREAM req_stream_id;
	/**<  流消息的时间，毫秒. MAV_DATA_SPEED_* 枚举*/
	public CopterClient.MAV_DATA_SPEED req_message_rate;
	/**<  0: stop, nonzero: start */
	public int start_stop;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_request_data_stream() {
		messageType = Ghost_MSG_ID_REQUEST_DATA_STREAM;
		messageLength = MessageLength;
	}

}
