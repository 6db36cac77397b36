/*
 * Extends DMission with the HttpHandler that DownloadService sets right after creation and uses to
 * cancel or to check for cancellation. The constructor takes size before progress, unlike
 * DMission.
 */
package com.app.elralio.copter.activitys.share.service;

import com.lidroid.xutils.http.HttpHandler;

public class MsgDownloadServicer extends DMission{
	private HttpHandler httpHandler;
	public MsgDownloadServicer(String _mFileName, String _mLink,
			long _mFileSize, double _mCurrProcess) {
		super(_mFileName, _mLink, _mCurrProcess, _mFileSize);
	}
	public HttpHandler getHttpHandler() {
		return httpHandler;
	}

	public void setHttpHandler(HttpHandler httpHandler) {
		this.httpHandler = httpHandler;
	}

}
