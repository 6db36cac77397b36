/*
 * Upload contract taking info and extra-parameter string maps, reporting through an Android
 * Handler, with a cancel method.
 */
package com.app.elralio.copter.activitys.camera.youku.uploader;

import android.os.Handler;

import java.util.HashMap;

public interface IUploader {
		public void upload(HashMap<String, String> info, HashMap<String, String> extraParams, Handler handler);
		
		public void cancel();
}
