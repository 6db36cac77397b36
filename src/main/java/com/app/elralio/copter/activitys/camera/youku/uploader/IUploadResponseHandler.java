/*
 * Callbacks an uploader reports through: a start, integer progress values, a JSON success or
 * failure body, and a finish.
 */
package com.app.elralio.copter.activitys.camera.youku.uploader;

import org.json.JSONObject;

public interface IUploadResponseHandler {
	
	public void onStart();
	
	public void onProgressUpdate(int progress);
	
	public void onSuccess(JSONObject response);
	
	public void onFailure(JSONObject errorResponse);
	
	public void onFinished();
	
}
