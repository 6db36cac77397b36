/*
 * Ensures that every ConfigFile in a list is present and loaded into memory, asking the user
 * before any download. loadAllData() loads straight away when each file exists internally or
 * externally; otherwise it opens a dialog that cannot be dismissed by touch or back, shows the
 * combined remote size, and refreshes that size as the network comes and goes. Pressing download
 * fetches all files at once, aggregates their progress, verifies them, dismisses the dialog and
 * loads. The remote total is held in totalSize, written by the size lookups and used as the
 * divisor for the progress bar.
 */
package com.app.elralio.copter.utils.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.utils.NetUtils;
import com.app.elralio.copter.utils.ResourceManager;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ConfigFileHelper {

	public static final int REASON_CANCEL = 1;
	private List<ConfigFile> allConfigFiles;
	private Activity activity;
	private long totalSize = 0;
	private TextView tvLoadInfo;
	public ConfigFileHelper(Activity activity, List<ConfigFile> allConfigFiles){
		this.activity = activity;
		this.allConfigFiles = allConfigFiles;
	}
	

	public ConfigFileHelper(Activity activity, List<ConfigFile> allConfigFiles, TextView tvLoadInfo){
		this(activity, allConfigFiles);
		this.tvLoadInfo = tvLoadInfo;
	}
	
	/**
	 * 加载所有所需的配置文件到内存
	 * @param callback
	 */
	public void loadAllData(ConfigFile.ConfigLoadCallback callback){
		if (hasAllConfigFile())
			loadAllFiles(callback);
		else
			downloadAndLoad(callback);
	}


	/**
	 * 判断配置文件是否都存在
	 * @return true 都存在，false 有部分不存在
	 */
	private boolean hasAllConfigFile() {
		// A file counts as present if either copy exists, so an external-only copy is enough to
		// skip the download dialog.
		for (ConfigFile configFile : allConfigFiles)
			if (!configFile.exists() && !configFile.exitsInSdcard()){
				return false;
			}
		return true;
	}
	
	private void loadAllFiles(final ConfigFile.ConfigLoadCallback callback){
		String loading = ResourceManager.getContext().getResources().getString(R.string.loading);
		if (tvLoadInfo != null)
			tvLoadInfo.setText(loading);
		// load() does file work, so it runs on a worker thread, and the callback fires from
		// onPostExecute on the main thread. Loading stops at the first file whose load() returns
		// false, in list order.
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				for (ConfigFile configFile : allConfigFiles) 
					if (!configFile.load())
						return false;
				return true;
			}
			@Override
			protected void onPostExecute(Boolean aBoolean) {
				if (aBoolean)
					callback.onSuccess();
				else
					callback.onFailure();
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private void downloadAndLoad( final ConfigFile.ConfigLoadCallback callback){
		final AlertDialog ad = new AlertDialog.Builder(this.activity).create();
		ad.show();
		ad.setCanceledOnTouchOutside(false);
		// With touch-outside and back both disabled, the dialog closes only through tvCancel or
		// after a verified download.
		ad.setCancelable(false);

		Window window = ad.getWindow();
		window.setContentView(R.layout.dialog_load_file);

		final TextView tvDownload = (TextView) window.findViewById(R.id.tvDownload);
		final TextView tvFileSize = (TextView) window.findViewById(R.id.tvFileSize);
		final ProgressBar pbDownload = (ProgressBar) window.findViewById(R.id.pbDownload);
		TextView tvCancel = (TextView) window.findViewById(R.id.tvCancel);
		if (NetUtils.isConnectNet()) {
			setTotalSize(tvFileSize);
		} else {
			tvFileSize.setText(activity.getString(R.string.netError));
		}
		// The receiver is kept so the dismiss listener can unregister it whichever way the dialog
		// closes.
		final BroadcastReceiver receiver = registNetListener(tvFileSize);
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activity.unregisterReceiver(receiver);
			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
				// Cancelling passes REASON_CANCEL so the caller can tell a user choice from a
				// download error, which reports no reason.
				callback.onFailure(REASON_CANCEL);
			}
		});

		tvDownload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetUtils.isConnectNet()) {
					download(tvDownload, ad, callback, tvFileSize, pbDownload);
				} else {
					ToastUtil.showShortToast(activity, activity.getString(R.string.netError));
				}
			}
		});
	}

	private void download(final TextView tvDownload, final Dialog ad, final ConfigFile.ConfigLoadCallback callback, final TextView tvFileSize, final ProgressBar pbDownload) {
		// Disabling the button prevents a second parallel download set. It is enabled again only
		// on a failure path.
		tvDownload.setEnabled(false);
		new AsyncTask<Void, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Void... params) {
				totalSize = getTotalSize();
				// Downloading starts only with a positive total, because downAndUpdateProgress
				// divides by totalSize to get the bar percentage.
				return totalSize>0 ? true :false;
			}

			@Override
			protected void onPostExecute(Boolean res) {
				super.onPostExecute(res);
				if (!res) {
					ToastUtil.showShortToast(activity, activity.getString(R.string.downloadFailure));
					tvDownload.setEnabled(true);
				} else {
					// Old external copies are removed first so the check after download sees only
					// freshly written files.
					clearSdcardConfigFiles();
					downAndUpdateProgress(new ConfigFile.ConfigLoadCallback() {
						@Override
						public void onSuccess() {
							// Each file's size check must pass before the dialog closes and
							// loading begins. Otherwise the downloads are discarded through
							// downFailure.
							if (checkConfigFiles()){
								ad.dismiss();
								loadAllFiles(callback);
							} else {
								downFailure(tvDownload, tvFileSize);
							}
						}

						@Override
						public void onFailure(int... reson) {
							downFailure(tvDownload, tvFileSize);
						}
					}, tvFileSize, pbDownload);
				}
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}

	private boolean checkConfigFiles() {
		if (allConfigFiles!=null) {
			for (ConfigFile configFile:allConfigFiles) {
				// Only the external copies are checked, since downloads write there.
				if (!configFile.checkSdFileSize()) {
					return false;
				}
			}
		}
		return true;
	}

	private void downFailure(View tvDownload, TextView tvFileSize) {
		ToastUtil.showShortToast(activity.getApplicationContext(), activity.getString(R.string.downloadFailure));
		// Clearing here lets a retry start from nothing, and the size text is fetched again for
		// the next attempt.
		clearSdcardConfigFiles();
		tvDownload.setEnabled(true);
		setTotalSize(tvFileSize);
	}

	private void clearSdcardConfigFiles() {
		if (allConfigFiles!=null && !allConfigFiles.isEmpty()) {
			for (ConfigFile configFile : allConfigFiles) {
				configFile.sdFile.delete();
			}
		}
	}

	private void clearDataConfigFiles() {
		if (allConfigFiles!=null && !allConfigFiles.isEmpty()) {
			for (ConfigFile configFile : allConfigFiles) {
				configFile.dataFile.delete();
			}
		}
	}

	private BroadcastReceiver registNetListener(final TextView tvFileSize) {
		return NetUtils.registNetReceiver(activity, new NetUtils.OnNetStateChangeListener() {

			@Override
			public void onConnect() {
				// The size is fetched again on reconnect, which also replaces the network-error
				// text with the size.
				setTotalSize(tvFileSize);
			}

			@Override
			public void onDisconnect() {
				tvFileSize.setText(activity.getString(R.string.netError));
			}
		});
	}

	private void downAndUpdateProgress(final ConfigFile.ConfigLoadCallback callback, final TextView tvFileSize, final ProgressBar pbDownload) {
		// All files download at once, so the shared counters are atomic and each file's callback
		// adds only its own increase.
		final AtomicLong currentTotal = new AtomicLong(0);
		final String totalSizeString = StringUtil.formatFileSize(totalSize);
		final AtomicInteger totalCount = new AtomicInteger(allConfigFiles.size());
		final AtomicInteger failureCount = new AtomicInteger(0);
		for (ConfigFile configFile:allConfigFiles) {
			configFile.down(new ConfigFile.ConfigLoadCallback() {
				private long lastValue = 0;
				@Override
				public void onLoading(long total, long current) {
					// Each report gives the file's cumulative bytes, so only the difference from
					// the last report is added: reports of 300 and then 500 add 300 and then 200.
					// With 512 of 2048 bytes done, the bar shows 512*100/2048 = 25.
					currentTotal.addAndGet(current - lastValue);
					tvFileSize.setText(StringUtil.formatFileSize(currentTotal.longValue()) + "/" + totalSizeString);
					pbDownload.setProgress((int) (currentTotal.longValue()*100/totalSize));
					lastValue = current;
				}

				@Override
				public void onSuccess() {
					totalCount.decrementAndGet();
					// totalCount falls once per finished file, so the last file to finish decides
					// the outcome. With three files and one failure, the counts go 2, 1 and 0 with
					// failureCount at 1, and the result is onFailure.
					if (totalCount.get() == 0) {
						if (failureCount.get() == 0)
							callback.onSuccess();
						else
							callback.onFailure();
					}
				}

				@Override
				public void onFailure(int... reason) {
					totalCount.decrementAndGet();
					failureCount.addAndGet(1);
					// A failure is reported only when the count reaches zero, so the outer
					// callback fires once after every file has finished.
					if (totalCount.get() == 0) {
						callback.onFailure();
					}
				}
			});
		}
	}

	private long getTotalSize() {
		long total = 0;
		for (ConfigFile configFile : allConfigFiles) {
			// Calls getSize() once per file over the network, so both callers run it inside an
			// AsyncTask.
			total += configFile.getSize();
		}
		return total;
	}

	private void setTotalSize(final TextView tvFileSize) {
		new AsyncTask<Void, Void, Long>() {
			@Override
			protected Long doInBackground(Void... params) {
				return getTotalSize();
			}

			@Override
			protected void onPostExecute(Long s) {
				// A total that is not positive is taken as unreachable, and totalSize keeps its
				// earlier value in that case.
				if (s > 0) {
					totalSize = s;
					tvFileSize.setText(StringUtil.formatFileSize(s));
				} else {
					tvFileSize.setText(activity.getString(R.string.netError));
				}
			}
		}.executeOnExecutor(Executors.newCachedThreadPool());
	}
}
