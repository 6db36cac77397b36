/*
 * Upload contract that reports to an IUploadResponseHandler; cancel returns a Boolean result.
 */
package com.app.elralio.copter.activitys.camera.youku.uploader;

import java.util.HashMap;

public interface IYoukuUploader {
	public void upload(HashMap<String, String> info, HashMap<String, String> extraParams, IUploadResponseHandler handler);
	
	public Boolean cancel();
}
