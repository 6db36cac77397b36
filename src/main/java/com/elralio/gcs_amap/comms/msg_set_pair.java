package com.elralio.gcs_amap.comms;

/**
 * 设置配对，设置秤和发球器为连接状态。
 */ 
public class msg_set_pair extends GhostMessage {
	
	private static final long serialVersionUID = 201L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_SET_PAIR = 201;
	/**
	 * 9 = 4 TxID + 4 RxID + 1 pair.
	 */
	public static final int MessageLength  = 9;

	/**<  target mac*/
	public int TxID;
	/**<  接受者Mac */
	public int RxID;
	/**<  转台ID */
	public byte pair;


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_set_pair() {
		messageType = Ghost_MSG_ID_SET_PAIR;
		messageLength = MessageLength;
	}

}
