/*
 * Carries the status of a split-packet check with message type 184: the sequence bounds, the
 * previous maximum sequence, the packet count and the check result. toString renders all five on
 * one line for logging.
 */
package com.elralio.gcs_amap.comms;

/**
 * 分包信息
 */
public class msg_socket_info extends GhostMessage {
	
	private static final long serialVersionUID = 184L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_SOCKET_INFO = 184;
	public static final int MessageLength  = 8;

	/**<  当前验证的最小的包序号，用于分包 */
	public short min_packet_num;
	/**<  最大的包序号 */
	public short max_packet_num;
	/**<  上一个最大的包序号 */
	public short last_max_seq;
	/**<  当前验证的包的数量 */
	public int packet_count;
	/**<  验证结果 */
	public int check_result;


	@Override
	public String toString(){
		final StringBuilder sb = new StringBuilder();
		sb.append("msg_socket_info{");
		sb.append("min_packet_num=").append(min_packet_num);
		sb.append(", max_packet_num=").append(max_packet_num);
		sb.append(", last_max_seq=").append(last_max_seq);
		sb.append(", packet_count=").append(packet_count);
		sb.append(", check_result=").append(check_result);
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_socket_info() {
		// Sets the inherited type and length fields, so code that reads them sees type 184 with
		// length 8.
		messageType = Ghost_MSG_ID_SOCKET_INFO;
		messageLength = MessageLength;
	}

}
