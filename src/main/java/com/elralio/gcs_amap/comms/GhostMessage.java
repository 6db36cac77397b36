package com.elralio.gcs_amap.comms;

import java.io.Serializable;

/**
 * 所有飞控消息的基类。打包和解包都在 CopterClient 中完成，这里只保存消息 ID 和负载长度。
 */
public class GhostMessage implements Serializable {

	/**
	 * Changing this breaks reading instances serialized earlier.
	 */
	private static final long serialVersionUID = 1L;

	/**<  Message ID，即帧中第 6 个字节 */
	public int messageType;
	/**<  负载长度（字节），不含 6 字节帧头和 2 字节校验 */
	public int messageLength;

}
