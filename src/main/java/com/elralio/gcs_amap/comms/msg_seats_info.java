package com.elralio.gcs_amap.comms;

import java.util.Arrays;

/**
 * 当前开启的发射器状态（不仅仅是弹仓里面的数量）
 */
public class msg_seats_info extends GhostMessage {
	
	private static final long serialVersionUID = 185L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_SEATS_INFO = 185;
	/**
	 * 33 = 32 seat status bytes + 1 filled_seats byte.
	 */
	public static final int MessageLength  = 33;

	/**<  发射器状态， enabled: 1, 没有球: 0,未开启（未配对）: 2, 工作中: 3, 出现故障: 255   */
	public byte seats[] = new byte[32];
	/**<   Bitwise OR after seat is enabled */
	public int filled_seats;

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("msg_seats_info{");
		sb.append("seats=");
		sb.append(Arrays.toString(seats));
		sb.append(", ");
		sb.append("filled_seats=");
		sb.append(filled_seats);
		sb.append("}");
		return sb.toString();
	}


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_seats_info() {
		messageType = Ghost_MSG_ID_SEATS_INFO;
		messageLength = MessageLength;
	}

}
