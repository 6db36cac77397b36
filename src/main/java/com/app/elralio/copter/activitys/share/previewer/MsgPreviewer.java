/*
 * Holds one URL and a selection flag that starts false. DownloadService reads the URL in
 * addRealDownloadMissions to choose what to download.
 */
package com.app.elralio.copter.activitys.share.previewer;

public class MsgPreviewer {
	private boolean isChoosed = false;// 是否被选中标志
	private String URL;
	public MsgPreviewer(String mURL) {
		this.URL = mURL;
	}
	public boolean isChoosed() {
		return isChoosed;
	}

	public void setIsChoosed(boolean isChoosed) {
		this.isChoosed = isChoosed;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String uRL) {
		URL = uRL;
	}
}
