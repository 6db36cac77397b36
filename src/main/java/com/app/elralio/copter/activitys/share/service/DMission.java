/*
 * A serializable record of one download: file name, link, progress and size. The constructor sets
 * these fields and the setters change them. DownloadService puts lists of these into broadcast
 * Intents, so any field added here must be serializable as well.
 */
package com.app.elralio.copter.activitys.share.service;

import java.io.Serializable;

public class DMission implements Serializable {
	/**
	 * Progress comes before size here, while MsgDownloadServicer's constructor takes them in the
	 * opposite order.
	 */
	public DMission(String _mFileName, String _mLink,
			double _mCurrProcess, long _mFileSize) {
		mFileName = _mFileName;
		mCurrProcess = _mCurrProcess;
		mLink = _mLink;
		mFileSize = _mFileSize;

	}

	private String mFileName;
	private double mCurrProcess;
	private String mLink;
	private long mFileSize; // 文件大小

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public double getmCurrProcess() {
		return mCurrProcess;
	}

	public void setmCurrProcess(double mCurrProcess) {
		this.mCurrProcess = mCurrProcess;
	}

	public String getmLink() {
		return mLink;
	}

	public void setmLink(String mLink) {
		this.mLink = mLink;
	}

	public long getmFileSize() {
		return mFileSize;
	}

	public void setmFileSize(long mFileSize) {
		this.mFileSize = mFileSize;
	}
}
