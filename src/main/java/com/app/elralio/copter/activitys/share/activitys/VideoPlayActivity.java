/*
 * Plays a video whose URL arrives in the "imageUrl" extra. When the URL has a query, the part
 * before "?" is mapped by convertPath to a sibling ".MOV" name, and otherwise the URL is kept as
 * given.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.app.Activity;
import android.os.Bundle;

import com.app.elralio.copter.R;
import com.app.elralio.copter.utils.ToastUtil;

public class VideoPlayActivity extends Activity {
	String ThumnailDefinitionVersionPath;
	boolean isFirstBuffing = true;

	/**
	 * Increments the digit just before ".MOV" modulo 10 and appends "T.MOV", dropping anything
	 * after ".MOV", e.g. "clip3.MOV" gives "clip4T.MOV" and "clip9.MOV" gives "clip0T.MOV". Paths
	 * where ".MOV" is missing or at index 0 come back unchanged, and a non-digit before it makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	String convertPath(String highDefinitionVersionPath) {
		if (highDefinitionVersionPath.indexOf(".MOV") < 1) {
			return highDefinitionVersionPath;
		}
		int num = Integer.valueOf(highDefinitionVersionPath.substring(
				highDefinitionVersionPath.indexOf(".MOV") - 1,
				highDefinitionVersionPath.indexOf(".MOV")));
		num = (num + 1) % 10;
		String frontPart = highDefinitionVersionPath.substring(0,
				highDefinitionVersionPath.indexOf(".MOV") - 1);
		return frontPart + String.valueOf(num) + "T.MOV";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		String tempPath = this.getIntent().getExtras().getString("imageUrl");
		if (tempPath.indexOf("?") != -1) {
			String highDefinitionVersionPath = tempPath.substring(0,
					tempPath.indexOf("?"));
			ThumnailDefinitionVersionPath = convertPath(highDefinitionVersionPath);
		} else {
			ThumnailDefinitionVersionPath = tempPath;
		}
		// An empty path shows a toast and ends the activity at once.
		if ("".equals(ThumnailDefinitionVersionPath)) {
			// 提醒用户输入文件地址
			ToastUtil.showLongToast(
					this,
					"Please edit VideoViewDemo Activity, and set path"
							+ " variable to your media file URL/path");
			finish();
		}
	}
}
