package com.elralio.gcs_amap.comms;

/**
 *  日志传输数据包
 */
public class msg_encapsulated_data extends GhostMessage {
	
	private static final long serialVersionUID = 131L;
	
	/**<  Message ID */
	public static final int Ghost_MSG_ID_ENCAPSULATED_DATA = 131;
	/**
	 * 128 = 1 (seqnr) + 2 (length) + 125 (data). Changing VALID_DATA_LENGTH breaks this sum.
	 */
	public static final int MessageLength  = 128;

	/**<  包序号*/
	public short seqnr;
	/**<  数据长度。 include 2 command bytes */
	public int length;
	/**<  可用数据长度125. 第一个字节是数据类型 */
	public static final  int VALID_DATA_LENGTH = 125;
	/**
	 * The first data byte is the data type, so actual content is at most 124 bytes.
	 */
	public byte[] data = new byte[VALID_DATA_LENGTH];


	/**
	 * Constructor for a new message, just initializes the msgid
	 */
	public msg_encapsulated_data() {
		messageType = Ghost_MSG_ID_ENCAPSULATED_DATA;
		messageLength = MessageLength;
	}

}
