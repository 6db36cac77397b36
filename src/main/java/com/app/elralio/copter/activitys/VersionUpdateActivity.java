/*
 * Checks a server for a newer app or firmware release and, for the app, walks the user through
 * download and install. The static checks post an EventBus event when the server replies "1". Any
 * other reply is parsed as VersionInfo JSON and passed as the "updateInfo" extra, to this activity
 * for the app or to UpdateFirmwareActivity for firmware. The static isCheckSdkVersion and
 * sdkVersion fields carry which check ran last into the dialog this activity builds, so a check
 * has to come before the activity is started. The app path shows a dialog, downloads the APK with
 * progress in both a dialog and a notification, verifies the APK's signature against the installed
 * package, then opens the system installer.
 */
package com.app.elralio.copter.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.VersionInfo;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.AuthCodeUtil;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.file.ConfigFile;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;

public class VersionUpdateActivity extends BaseActivity {

	private TextView tvFileSize;
	private Dialog downloadDialog;
	private NotificationManager manager;
	private Notification notif;
	/**
	 * Static because it is set by a static check before any instance exists; showUpdateWindow
	 * reads it to choose the firmware or app wording and buttons.
	 */
	private static boolean isCheckSdkVersion = false;
	/**
	 * Raw firmware version from checkSdkVersion; it is only formatted for display when
	 * isCheckSdkVersion is true.
	 */
	private static float sdkVersion;
	/**
	 * One fixed path is shared by downFile, the signature check in down and installApp.
	 */
	private File apkFile = new File(ConfigFile.CONFIG_SD_PATH, PropertiesUtils.APK_NAME.value());;// 创建文件
	private ProgressBar pbDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VersionInfo updateInfo = (VersionInfo) getIntent().getSerializableExtra("updateInfo");
		if (updateInfo == null) {
			finish();
			return;
		}
		// No update is offered while the copter is armed or flying; the activity just closes.
		if (CopterClient.armed || GhostBaseActivity.isFlying) {
			finish();
		} else {
			try {
				showUpdateDialog(updateInfo);
			} catch (JSONException e) {
				e.printStackTrace();
				finish();
			}
		}
	}

	private void showUpdateDialog(final VersionInfo updateInfo) throws JSONException {
		showUpdateWindow(this, updateInfo);
	}

	public static void checkAppVersion(Context context) {
		isCheckSdkVersion = false;
		// The installed versionCode is sent as the version; the last argument is a language flag
		// chosen by StringUtil.isChinese().
		checkAppVersion(context, "android_ghost1", String.valueOf(VersionUpdateActivity.getVerCode(context)));
	}

	public static void checkSdkVersion(Context context, float sdkVersion, float blVersion) {
		isCheckSdkVersion = true;
		VersionUpdateActivity.sdkVersion = sdkVersion;
		checkVersion(context, "firmware", String.valueOf(sdkVersion), String.valueOf(blVersion));
	}

	private static void checkAppVersion(final Context context, String type, String version) {
		EhHttpUtils.post(PropertiesUtils.VERSION_UPDATE_PATH.value(), new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				// Parse or start errors are caught and only logged, and onFailure is empty, so a
				// failed check shows nothing and posts no event.
				if (result.equals("1")) {
					EventBus.getDefault().post(new MessageEvent(EventType.APP_NONE_UPDATE));
				} else {
					try {
						VersionInfo versionInfo = GsonUtil.getGson().fromJson(result, VersionInfo.class);
						Intent intent = new Intent(context, VersionUpdateActivity.class);
						intent.putExtra("updateInfo", versionInfo);
						context.startActivity(intent);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {

			}
		}, type, version, StringUtil.isChinese() ? "0" : "1");
	}

	private static void checkVersion(final Context context, String type, String sdkVersion, String blVersion) {
		RequestParams params = new RequestParams();
		// The auth code is built from the type and SDK version and sent under the key named by the
		// params_keys string resource.
		String authCode = AuthCodeUtil.authCode(type, sdkVersion, StringUtil.isChinese() ? "" : "");
		params.addBodyParameter(App.getInstance().getString(R.string.params_keys), authCode);
		params.addBodyParameter("", blVersion);
		EhHttpUtils.post(PropertiesUtils.VERSION_UPDATE_PATH.value(), params, new HttpCallback() {

			@Override
			public void onSuccess(String result) {
				if (result.equals("1")) {
					EventBus.getDefault().post(new MessageEvent(EventType.FIRMWARE_NONE_UPDATE));
				} else {
					try {
						VersionInfo versionInfo = GsonUtil.getGson().fromJson(result, VersionInfo.class);
						// Listeners are told a firmware update exists before
						// UpdateFirmwareActivity opens with the parsed info.
						EventBus.getDefault().post(new MessageEvent(EventType.HAVE_NEW_FIRMWARE, null));
						Intent intent = new Intent(context, UpdateFirmwareActivity.class);
						intent.putExtra("updateInfo", versionInfo);
						context.startActivity(intent);
					} catch (Throwable throwable) {
						throwable.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {

			}
		});
	}

	/**
	 * 获取软件版本号 *
	 */
	public static Integer getVerCode(Context context) {
		// Stays null if the package lookup throws, so callers may receive null.
		Integer versionCode = null;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		return versionCode;
	}

	public static String getVerName(Context context) {
		// Stays null if the package lookup throws.
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}
		return versionName;
	}

	private void showUpdateWindow(final Activity context, final VersionInfo info) {
		StringBuilder str = new StringBuilder();
		String version = null;
		if (isCheckSdkVersion) {
			version = CopterUtil.newInstance().getFirmwareVersion(this.sdkVersion);
		} else {
			version = getVerName(context);
		}
		// Builds "current, latest, release time" lines, for example current 1.2, latest 1.3, then
		// a blank line and the release notes when present.
		str.append(getString(R.string.current_version_text)).append(version).append("\n")
				.append(getString(R.string.latest_version_text)).append(info.version).append("\n")
				.append(getString(R.string.latest_version_time_text)).append(info.update).append("\n\n");
		if (info.content != null) {
			str.append(info.content);
		}
		// show() is called before setContentView so the custom layout replaces the content the
		// dialog sets up when shown; the dialog cannot be dismissed by back or outside touches.
		AlertDialog ad = new AlertDialog.Builder(context).create();
		ad.show();
		ad.setCanceledOnTouchOutside(false);
		ad.setCancelable(false);
		Window window = ad.getWindow();
		window.setContentView(R.layout.update_dialog);
		TextView tvTitle = (TextView) window.findViewById(R.id.tvTitle);
		TextView tvContent = (TextView) window.findViewById(R.id.tvContent);
		TextView tvClose = (TextView) window.findViewById(R.id.tvClose);
		TextView tvEnter = (TextView) window.findViewById(R.id.tvEnter);
		tvTitle.setText((isCheckSdkVersion ? "Firmware " : "") + getString(R.string.latest_version_title_text));
		String in = str.toString().replace("\n", "").replace("", "<font color='#2a60b5'>www.vendor.example</font>");
		// The text is rendered as HTML, so markup inside info.content is interpreted.
		tvContent.setText(Html.fromHtml(in));
		// Firmware updates offer no download button here, only close.
		if (isCheckSdkVersion) {
			tvEnter.setVisibility(View.GONE);
		} else {
			tvEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Order matters: the notification must exist first because updateProgressBar
					// writes to notif and manager without null checks, and the dialog must exist
					// so onLoading can fill tvFileSize and pbDownload.
					showDownloadInNoticeBar(context);
					showDownloadDialog(info);
					downFile(PropertiesUtils.APK_BASE_URL.value() + info.url);
				}
			});
		}
		// forced == 1 turns the close button into an application exit instead of just closing this
		// screen.
		if (info.forced == 1) {
			tvClose.setText(getString(R.string.closeApplication));
		}
		tvClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.forced == 1) {
					closeApplication();
				} else {
					finish();
				}
			}
		});
	}

	private void showDownloadInNoticeBar(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 is reused for progress, the install intent and every cancel in this
		// class.
		notif = new Notification();
		notif.icon = R.mipmap.copter_icon;
		notif.tickerText = getString(R.string.upding_text);
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_progress_bar);
		notif.contentView = contentView;
		manager.notify(0, notif);
	}

	private void showDownloadDialog(final VersionInfo info) {
		downloadDialog = new AlertDialog.Builder(this).create();
		downloadDialog.show();
		downloadDialog.setCancelable(false);
		Window window = downloadDialog.getWindow();
		window.setContentView(R.layout.dialog_downloading);
		tvFileSize = (TextView) window.findViewById(R.id.tvFileSize);
		// Shows the advertised size until the first onLoading call replaces it with
		// "downloaded/total".
		tvFileSize.setText(info.size + "");
		pbDownload = (ProgressBar) window.findViewById(R.id.pbDownload);
		pbDownload.setKeepScreenOn(true);
	}

	private void downFile(final String url) {
		HttpUtils httpUtils = new HttpUtils(url);
		httpUtils.download(url, apkFile.getAbsolutePath(), new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// On success the dialog and activity close first; down() then verifies and
				// installs using the application context.
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
				VersionUpdateActivity.this.finish();
				down();
			}

			@Override
			public void onFailure(HttpException e, String s) {
				if (downloadDialog != null) {
					downloadDialog.dismiss();
				}
				// Removes the progress notification so a failed download leaves none behind.
				if (manager != null) {
					manager.cancel(0);
				}
				VersionUpdateActivity.this.finish();
				ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.downloadFailure));
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (tvFileSize != null) {
					tvFileSize.setText(StringUtil.formatFileSize(current) + "/" + StringUtil.formatFileSize(total));
				}
				// 发送通知
				int progress1 = (int) (current * 100 / total);
				updateProgressBar(progress1);
			}
		});
	}

	private void updateProgressBar(int progress) {
		// Each update refreshes the notification text and bar, then the dialog bar if it exists.
		notif.contentView.setTextViewText(R.id.tvContent, progress + "" + "%");
		notif.contentView.setProgressBar(R.id.content_view_progress, 100, progress, false);
		manager.notify(0, notif);
		if (pbDownload != null) {
			pbDownload.setProgress(progress);
		}
	}

	public void down() {
		// A file that fails the package-name or signature check is deleted, its notification
		// removed and a failure toast shown, so it is never installed.
		if (!isSignedAsInstalledApp(apkFile)) {
			apkFile.delete();
			if (manager != null) {
				manager.cancel(0);
			}
			ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.downloadFailure));
			return;
		}
		updateProgressBar(100);
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Tapping the notification opens the same APK in the package installer.
		PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
		notif.contentIntent = pIntent;
		manager.notify(0, notif);
		installApp();
	}

	private boolean isSignedAsInstalledApp(File file) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		// Rejects an unreadable archive, one without signatures, or one whose package name differs
		// from this app's.
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element in order, so both
			// must hold the same signatures in the same order.
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 安装应用
	 */
	private void installApp() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required because the installer is started from the application context
		// rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		getApplicationContext().startActivity(intent);
		if (manager != null) {
			manager.cancel(0);
		}
	}

	/**
	 * Writes a true flag into the "first_pref" preferences; commit() saves synchronously.
	 */
	private void setFirstin() {
		SharedPreferences preferences = getSharedPreferences("first_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		//存入boolean类型的数据 
		editor.putBoolean("", true);
		//提交当前数据 
		editor.commit();
	}
}
