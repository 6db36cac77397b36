/*
 * Runs an Android service that downloads files through xUtils HttpUtils and tracks each
 * non-temporary download as a MsgDownloadServicer in vtMissions, newest first. Bound clients use
 * MyDownloadBinder, which turns previewer URLs into download links and passes them to getNetFile.
 * getNetFile writes to a temporary name and renames the file on success. Its callbacks update
 * every mission that has the same file name. A daemon Timer started in onCreate sends a snapshot
 * of all missions every second, while temporary downloads skip tracking and only keep their
 * handler.
 */
package com.app.elralio.copter.activitys.share.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.app.elralio.copter.activitys.share.previewer.MsgPreviewer;
import com.app.elralio.copter.activitys.share.value.StaticValues;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Keeps download missions in vtMissions and broadcasts their progress to listeners under
 * ELRALIO_DOWNLOADINGDETAIL_ACTION. A mission's progress is a fraction from 0 to 1; 1 marks a
 * finished download and -1 a failed one.
 */
public class DownloadService extends Service {

	private MyDownloadBinder myBinder = new MyDownloadBinder();
	private List<String> mPhotoesPathsInBallCamera;
	private int previewPos = 0;

	private Timer startTimerBroadcastDownloadFiles;
	/**
	 * Runs on the Timer's own thread once a second and sends the snapshot when the scan finds a
	 * mission. With an empty vtMissions, nothing is sent.
	 */
	private TimerTask taskBroadcastDownloadFiles = new TimerTask() {
		@Override
		public void run() {
			// 判断当前是否有文件在下载
			boolean isDownloading = false;
			for (int count = 0; count != vtMissions.size(); count++) {
				if (vtMissions.elementAt(count).getmCurrProcess() != 1
						|| vtMissions.elementAt(count).getmCurrProcess() != -1) {
					isDownloading = true;
					break;
				}
			}
			if (isDownloading) {
				sendDownloadingDetailsBoardcast();
			}
		}
	};
	/**
	 * A message whose what is 1 triggers the snapshot broadcast, and any other value is ignored.
	 */
	private Handler mHandler;

	private static final String ELRALIO_DOWNLOADINGDETAIL_ACTION = "com.elralio.downloadingdetails";

	/**
	 * Holds the final paths of non-temporary files that finished. getNetFile skips any URL whose
	 * final path is listed here, until stopDownloadService replaces the list.
	 */
	private Vector<String> mDownloadedList = new Vector<String>(); // 任务下载列表（完成）
	/**
	 * These temporary handlers are never in vtMissions, so they get no progress, no broadcast and
	 * no cancel from pauseDowningMissions or onDestroy.
	 */
	public Vector<HttpHandler> mCurrOperatingTempMissionList = new Vector<HttpHandler>();
	/**
	 * Created once in onCreate and read by the timer thread, the binder and the download
	 * callbacks. Index 0 holds the newest mission.
	 */
	private Vector<MsgDownloadServicer> vtMissions;

	/**
	 * mHandler is created on the calling thread, so that thread needs a Looper. onCreate calls
	 * this method on the main thread.
	 */
	public void startTimerCheckDownloadFiles() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					sendDownloadingDetailsBoardcast();
					break;
				default:
					break;
				}
			}
		};

		// The timer is a daemon, so it does not keep the process alive. Its first run comes after
		// 1 ms and then every 1000 ms, until onDestroy cancels it.
		startTimerBroadcastDownloadFiles = new Timer(true);
		startTimerBroadcastDownloadFiles.schedule(taskBroadcastDownloadFiles, 1,
				1000);
	}

	/**
	 * 广播下载详情Broadcast
	 * 
	 */
	public void sendDownloadingDetailsBoardcast() {
		// Each mission is copied into a plain DMission, so the extra carries only name, link,
		// progress and size and not the HttpHandler. Receivers get the list in vtMissions order,
		// newest first, under the key DownloadingMissionsDetail.
		List<DMission> list = new ArrayList<DMission>();
		for (int count = 0; count < vtMissions.size(); count++) {
			MsgDownloadServicer m = vtMissions.elementAt(count);
			DMission d = new DMission(m.getmFileName(), m.getmLink(),
					m.getmCurrProcess(), m.getmFileSize());
			list.add(d);
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("DownloadingMissionsDetail",
				(Serializable) list);
		Intent intent = new Intent();
		intent.setAction(ELRALIO_DOWNLOADINGDETAIL_ACTION);
		intent.putExtras(bundle);
		this.sendBroadcast(intent);
	}

	public class MyDownloadBinder extends Binder {

		/**
		 * Builds new DMission objects the same way as the broadcast, so changes to the returned
		 * list do not reach vtMissions.
		 */
		public List<DMission> getOperatingMissionsList() {
			List<DMission> list = new ArrayList<DMission>();
			for (int count = 0; count < vtMissions.size(); count++) {
				MsgDownloadServicer m = vtMissions.elementAt(count);
				DMission d = new DMission(m.getmFileName(), m.getmLink(),
						m.getmCurrProcess(), m.getmFileSize());
				list.add(d);
			}
			return list;
		}

		//根据普清地址，转化成高清地址
		String convertPath(String highDefinitionVersionPath) {
			
			// Reads the single character before the first ".MOV", which must be a digit, adds 1
			// modulo 10 and appends "T.MOV". For example, "/x/VID3.MOV" becomes "/x/VID4T.MOV",
			// and a 9 wraps to 0. Anything after ".MOV" is dropped.
			int num = Integer.valueOf(highDefinitionVersionPath.substring(
					highDefinitionVersionPath.indexOf(".MOV") - 1,
					highDefinitionVersionPath.indexOf(".MOV")));
			num = ++num % 10;
			String frontPart = highDefinitionVersionPath.substring(0,
					highDefinitionVersionPath.indexOf(".MOV") - 1);
			return frontPart + String.valueOf(num) + "T.MOV";
		}

		public String getFileNameFromLink(String URL) {
			// Returns the text after the last slash, or the whole string if there is none. A query
			// stays part of the name, so "a/b.jpg?x" gives "b.jpg?x".
			String myFileName = URL.substring(URL.lastIndexOf("/") + 1,
					URL.length());
			return myFileName;
		}

		public void addRealDownloadMissions(MsgPreviewer Msg) {
			String url;
			// A video URL must contain "?", since the text from there is cut before convertPath
			// runs. The toast appears before getNetFile, even when getNetFile then skips the file.
			if (Msg.getURL().indexOf(".MOV") != -1) {
				url = Msg.getURL().substring(0, Msg.getURL().indexOf("?"));// 将后缀?111111111去掉
				url = convertPath(url);// 转变成高清视频地址
			} else {
				url = Msg.getURL();// 非视频
			}
			ToastUtil.showLongToast(DownloadService.this.getApplicationContext(),
					getFileNameFromLink(url) + " 已加入下载列表");
			try {
				getNetFile(url, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void addRealDownloadMissions(Vector<MsgPreviewer> vecMsg) {
			// Handles each element the same way as the single-item overload, in order, with one
			// toast per element.
			for (int count = 0; count != vecMsg.size(); count++) {
				String url;
				if (vecMsg.elementAt(count).getURL().indexOf(".MOV") != -1) {
					url = vecMsg.elementAt(count).getURL()
							.substring(0,
									vecMsg.elementAt(count).getURL()
													.indexOf("?"));// 将后缀?111111111去掉
					url = convertPath(url);// 转变成高清视频地址
				} else {
					url = vecMsg.elementAt(count).getURL();
				}
				ToastUtil.showLongToast(DownloadService.this.getApplicationContext(),
						getFileNameFromLink(url) + " 已加入下载列表");
				try {
					getNetFile(url, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		// 下载中断
		public void pauseDowningMissions() {
			for (int count = 0; count != vtMissions.size(); count++) {
				// Only cancels the handlers and leaves progress unchanged. A cancelled mission no
				// longer counts as running in getNetFile, so the same file can be started again.
				vtMissions.elementAt(count).getHttpHandler().cancel();
			}
		}

		// 重启下载(处理)
		public void restartDownloadingMissions() {
			Vector<String> urlSaver = new Vector<String>();
			for (int count = 0; count != vtMissions.size(); count++) {
				// Every mission whose progress is not 1 is removed and its link kept, failed ones
				// included. Setting count to -1 lets the increment restart the scan at index 0,
				// because a removal shifts later entries down.
				if (vtMissions.elementAt(count).getmCurrProcess() != 1) {

					String tempURI = vtMissions.elementAt(count).getmLink();
					urlSaver.add(tempURI);
					// 停止任务直接下载
					vtMissions.remove(count);
					count = -1; // 从头重新遍历
					if (vtMissions.size() == 0) {
						break;
					}
				}
			}
			// 重新下载
			for (int count = 0; count != urlSaver.size(); count++) {
				// 保存的地址已是转换后的地址，直接下载
				String url = urlSaver.elementAt(count);
				ToastUtil.showLongToast(DownloadService.this.getApplicationContext(),
						getFileNameFromLink(url) + " 已加入下载列表");
				try {
					// The old mission is already removed, so getNetFile adds a fresh one with
					// progress 0 at the front.
					getNetFile(url, false);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Returns true if any mission in any state has this name, and shows one short toast per match.
	 * getNetFile relies on it both to decide whether to add a mission and to report a running
	 * duplicate.
	 */
	public boolean sameItemsFilter(String fileName) {
		boolean isSame = false;
		if (vtMissions.size() != 0) {
			Vector<String> fileNameCollections = new Vector<String>();
			for (int count = 0; count != vtMissions.size(); count++) {
				if (fileName.equals(vtMissions.elementAt(count).getmFileName())) {
					isSame = true;
					ToastUtil.showShortToast(DownloadService.this, fileName
							+ "2131231227");
				}
			}
		}
		return isSame;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (vtMissions == null) {
			vtMissions = new Vector<MsgDownloadServicer>();
			// vtMissions must exist before the timer starts, since the first run, 1 ms later,
			// reads it.
			startTimerCheckDownloadFiles();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (startTimerBroadcastDownloadFiles != null) {
			startTimerBroadcastDownloadFiles.cancel();
		}
		// Cancels the handler of each tracked mission, while handlers in
		// mCurrOperatingTempMissionList are not cancelled here.
		for (int count = 0; count < vtMissions.size(); count++) {
			vtMissions.elementAt(count).getHttpHandler().cancel();
		}
		System.gc();
		LogUtils.d("Service exit!!!!!!!");
	}

	public String getSysTime() {
		// Formats the current date as year-month-day, using the default locale and time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String date = sDateFormat.format(new Date());
		return date;
	}

	/**
	 * Returns the live vector rather than a copy, so a caller's changes alter what the service
	 * tracks and broadcasts.
	 */
	public Vector<MsgDownloadServicer> getMissionsDetails() {
		return vtMissions;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return myBinder;
	}

	// 退出视频下载，清理数据
	public void stopDownloadService() {
		// A new empty list makes later getNetFile calls download those files again, and vtMissions
		// itself is left as is.
		mDownloadedList = new Vector<String>();
		System.gc();
		this.stopSelf();
	}

	public String getFileNameFromLink(String link) {
		String myFileName = link.substring(link.lastIndexOf("/") + 1,
				link.length());
		return myFileName;
	}

	/**
	 * 
	 * @param urlStr
	 *            下载链接
	 * @param isTempFile
	 *            临时文件否
	 * @throws IOException
	 */
	public void getNetFile(final String urlStr, final boolean isTempFile) throws IOException {
		// This name is the key for the skip check, the running-duplicate check and the missions
		// that every callback updates. Two links that end in the same name therefore share one
		// path and one mission.
		final String fileName = getFileNameFromLink(urlStr);

		String targetDirPath;
		if (isTempFile) {
			targetDirPath = StaticValues.sElralioTempDirPath;
		} else {
			targetDirPath = StaticValues.sElralioRealPhotoDirPath;
		}

		// The download goes to this path plus ".ElralioTempFile" and gets this name only on
		// success.
		final String pathNameSucc = targetDirPath + fileName;

		// 用path遍历链表，如果有，说明已经下载过,可以跳过
		boolean isDownloaded = false;// 是否已存在
		// A path is recorded only after a non-temporary download succeeds, so running or failed
		// downloads are not skipped here.
		for (int count = 0; count != mDownloadedList.size(); count++) {
			if (pathNameSucc.equals(mDownloadedList.elementAt(count))) {
				isDownloaded = true;
				break;
			}
		}

		if (!isDownloaded) {

			File destDir = new File(targetDirPath);
			if (!destDir.exists()) {
				destDir.mkdirs();
			}

			if (!isTempFile) {
				for (int count = 0; count != vtMissions.size(); count++) {
					MsgDownloadServicer m = vtMissions.elementAt(count);
					// A same-named mission that is still running ends the call here, after
					// sameItemsFilter's toast. A finished, failed or cancelled one falls through
					// and is downloaded again.
					if (fileName.equals(m.getmFileName()) && m.getmCurrProcess() != 1
							&& m.getmCurrProcess() != -1
							&& !m.getHttpHandler().isCancelled()) {
						sameItemsFilter(fileName);
						return;
					}
				}
			}

			final String pathName = targetDirPath + fileName + ".ElralioTempFile";

			HttpUtils httpUtils = new HttpUtils(urlStr);
			HttpHandler<File> httpHandler = httpUtils.download(urlStr, pathName,
					new RequestCallBack<File>() {
						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							// The file is renamed before its path is recorded, and every
							// same-named mission is then set to 1.
							File mySucFile = new File(pathName);
							mySucFile.renameTo(new File(pathNameSucc));
							if (!isTempFile) {
								mDownloadedList.add(pathNameSucc);
								for (int count = 0; count != vtMissions.size(); count++) {
									if (vtMissions.elementAt(count).getmFileName()
											.equals(fileName))
										vtMissions.elementAt(count).setmCurrProcess(1);
								}
							}

						}

						@Override
						public void onFailure(HttpException e, String s) {
							// Every same-named mission is set to -1, while temporary downloads
							// keep no progress, so nothing changes for them.
							if (!isTempFile) {
								for (int count = 0; count != vtMissions.size(); count++) {
									if (vtMissions.elementAt(count).getmFileName()
											.equals(fileName))
										vtMissions.elementAt(count).setmCurrProcess(-1);
								}
							}

						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
							super.onLoading(total, current, isUploading);
							if (!isTempFile) {
								// Progress is current over total, rounded half up to two places.
								// For example, 1234 of 10000 gives 0.12, an exact 0.125 gives
								// 0.13, and 0.996 already gives 1.0, the same value onSuccess
								// writes.
								double process = ((double) current / (double) total);

								BigDecimal b = new BigDecimal(process);
								process = b.setScale(2, BigDecimal.ROUND_HALF_UP)
										.doubleValue();// 结果保留两位小数
								for (int count = 0; count != vtMissions.size(); count++) {
									if (vtMissions.elementAt(count).getmFileName()
											.equals(fileName)) {
										vtMissions.elementAt(count).setmCurrProcess(
												process);
										// Size stays 0 from creation until this callback first
										// reports the total.
										vtMissions.elementAt(count).setmFileSize(total);
									}

								}
							}
						}

					});
			if (!isTempFile) {
				// sameItemsFilter also shows its toast on a match, so re-adding a finished, failed
				// or paused file shows that toast too.
				if (!sameItemsFilter(fileName)) {

					MsgDownloadServicer dm = new MsgDownloadServicer(fileName,
							urlStr, 0, 0);
					dm.setHttpHandler(httpHandler);
					// New missions go to the front of the list. A duplicate of a finished, failed
					// or paused mission still starts the download but adds no second mission.
					vtMissions.add(0, dm);
				}
			} else {
				// This class adds temporary handlers here but never reads or removes them.
				mCurrOperatingTempMissionList.add(httpHandler);
			}
		} // if对应
	}
}
