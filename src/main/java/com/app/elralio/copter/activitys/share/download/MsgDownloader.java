package com.app.elralio.copter.activitys.share.download;

import android.graphics.Bitmap;

import com.app.elralio.copter.activitys.share.service.DMission;

/**
 * Adds a bitmap to a DMission. This mFileSize is a separate field from the one in DMission and is
 * also set by the constructor.
 */
public class MsgDownloader extends DMission {
	public MsgDownloader(String myFileName, String myfileLink,
			double myCurrProgress, long myFileSize) {
		super(myFileName, myfileLink, myCurrProgress, myFileSize);
		this.mFileSize = myFileSize;
	}

	private long mFileSize; // 文件大小
	private Bitmap bg = null;
	public Bitmap getBg() {
		return bg;
	}

	public void setBg(Bitmap bg) {
		this.bg = bg;
	}
	public long getmFileSize() {
		return mFileSize;
	}

	public void setmFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}
}
