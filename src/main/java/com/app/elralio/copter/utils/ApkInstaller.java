/*
 * Offers to download and install a speech service APK. install() shows a prompt whose download
 * button, if the network is up, starts an asynchronous download to CrashHandler.CrashFilePath plus
 * the file name, clears the xUtils HTTP cache and opens a progress dialog. Download callbacks act
 * only while that progress dialog is showing: they update its title and progress, and on success
 * hand the file to the system installer through install(File). checkSpeechServiceInstall() reports
 * whether the configured package is already installed.
 */
package com.app.elralio.copter.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.app.CrashHandler;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.dialog.DownloadDialog;
import com.app.elralio.copter.dialog.PromptDialog;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.List;

/*
 * install speech service from download; 
 */
public class ApkInstaller {

	/**
	 * Kept as a field so the prompt's button listeners, which are created before it, can dismiss
	 * it.
	 */
	PromptDialog dialog = null;
	DownloadDialog downloadDialog = null;
	private Activity mActivity = null;

	HttpUtils httpUtils = new HttpUtils();

	public ApkInstaller(Activity activity) {
		this.mActivity = activity;
	}

	public void install() {
		DialogMessage dialogMessage = new DialogMessage();
		dialogMessage.setTitle(App.getInstance().getString(R.string.installer_voice_prompt_message));
		dialogMessage.setMessage(App.getInstance().getString(R.string.installer_voice_message));
		dialogMessage.setBtnLeftTitle(App.getInstance().getString(R.string.installer_voice_cancel_message));
		dialogMessage.setBtnLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialogMessage.setBtnRightTile(App.getInstance().getString(R.string.installer_voice_download_message));
		dialogMessage.setCanceledOnTouchOutside(false);
		dialogMessage.setBtnRightListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network only a toast is shown, and the prompt stays open.
				if (NetworkUtils.isNetworkAvailable(mActivity)) {
					String assetsApk = "SpeechService.apk";
					// Returns at once; the file arrives later through the callbacks set up in
					// processInstall.
					processInstall(mActivity, PropertiesUtils.SPEECH_SERVICE_DOWNLOAD_URL.value(), assetsApk);
					HttpUtils.sHttpCache.clear();
					initDownloadDialog();
					dialog.dismiss();
				} else {
					ToastUtil.showLongToast(App.getInstance(), R.string.net_is_not_available_text);
				}

			}
		});
		dialog = new PromptDialog(mActivity, dialogMessage);
		dialog.show();

	}

	/**
	 * 针对download apk的时候显示一个dialog
	 */
	private void initDownloadDialog() {
		// Reuses a dialog that is still showing, so repeated clicks do not stack progress dialogs.
		if (null == downloadDialog || !downloadDialog.isShowing()) {
			downloadDialog = new DownloadDialog(mActivity);
			downloadDialog.setCanceledOnTouchOutside(false);
			// Runs on every dismissal, including the one onSuccess makes after starting the
			// installer.
			downloadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				// 当系统调用dismiss或cancel方法后该方法被回调
				@Override
				public void onDismiss(DialogInterface dialog) {
					ToastUtil.showLongToast(mActivity, R.string.cancel_downloading_xunfei_failed_text);
				}
			});
			downloadDialog.show();
		}
	}

	/**
	 * 执行安装流程
	 */
	private boolean processInstall(Context context, String downloadUrl, String fileName) {

		// Each callback checks the progress dialog first, so success or failure results that
		// arrive after it is dismissed are dropped.
		httpUtils.download(downloadUrl, CrashHandler.CrashFilePath + fileName, false, new RequestCallBack<File>() {

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				if (null == downloadDialog || !downloadDialog.isShowing()) {
					return;
				}
				install(responseInfo.result);
				downloadDialog.dismiss();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (null == downloadDialog || !downloadDialog.isShowing()) {
					return;
				}
				ToastUtil.showLongToast(mActivity, mActivity.getString(R.string.downloading_xunfei_failed_text));
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (null != downloadDialog && downloadDialog.isShowing()) {
					// Progress is current over total as a percentage; for example, 512 of 2048
					// bytes gives 0.25 and progress 25.
					float scale = (float) current / total;
					downloadDialog.setFileSize(
							StringUtil.formatFileSize(current) + "/" + StringUtil.formatFileSize(total));
					downloadDialog.setProgress((int) ((scale * 100)));
				}
				super.onLoading(total, current, isUploading);
			}

			@Override
			public void onStart() {
				if (null != downloadDialog && downloadDialog.isShowing()) {
					downloadDialog.setTitle(mActivity.getString(R.string.downloading_xunfei_text));
				}
				super.onStart();
			}

		});
		// Always true, because at this point the download has only been queued.
		return true;

	}

	public void install(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type on a file Uri makes the system package installer handle the intent.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		mActivity.startActivity(intent);
	}

	/**
	 * 检查是否安装讯飞语音的自设备
	 */
	public boolean checkSpeechServiceInstall() {
		// Linear scan over every installed package: true on the first match with the configured
		// speech package name, false otherwise.
		List<PackageInfo> pinfo = App.getInstance().getPackageManager().getInstalledPackages(0); // 获取所有已安装程序的包信息
		for (int i = 0; i < pinfo.size(); i++) {
			PackageInfo pi = pinfo.get(i);
			if (pi.packageName.equals(PropertiesUtils.XUNFEI_PACKAGE_NAME.value())) {
				return true;
			}
		}
		return false;
	}
}
