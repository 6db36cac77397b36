/*
 * Shows the download missions held by DownloadService as a list with per-item progress and photo
 * thumbnails. onCreate registers a receiver for the "com.elralio.downloadingdetails" broadcast and
 * binds the service. Once the service connects, its mission list is copied into mDownloadSaver and
 * the adapter is created. Later broadcasts update the progress and size of entries matched by file
 * name, then redraw the list. The close button, back and destroy all go through
 * stopDownloadService, which unregisters the receiver and unbinds at most once per bind.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.share.download.MsgDownloader;
import com.app.elralio.copter.activitys.share.service.DMission;
import com.app.elralio.copter.activitys.share.service.DownloadService;
import com.app.elralio.copter.activitys.share.value.StaticValues;
import com.app.elralio.copter.utils.DensityUtil;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

public class DownloadActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Rows shown by MyAdapter. The whole vector is replaced in onServiceConnected, and the
	 * receiver updates its entries in place.
	 */
	private Vector<MsgDownloader> mDownloadSaver = new Vector<MsgDownloader>();
	private ListView mDownloadList;
	private DownloadingDetailBroadcastReceiver mBroDownDetailsReceiver;
	private IntentFilter filterDownloadReceiver;

	private DownloadService.MyDownloadBinder downloadService;
	/**
	 * True while not bound. stopDownloadService checks it, so the repeated calls from onClick,
	 * onBackPressed and onDestroy unregister and unbind only once.
	 */
	private boolean	isUnbindFlag = true;

	public MyAdapter myAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_download);

		mDownloadList = (ListView) findViewById(R.id.m_downloading_mission_list);
		
		
		findViewById(R.id.btColseDownloadList).setOnClickListener(this);

		// Registered before binding, so broadcasts can arrive as soon as the service runs; it is
		// unregistered only inside stopDownloadService.
		RegisteDownloadingDetailsReceiver();

		startDownloadService();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		stopDownloadService();
		finish();

	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btColseDownloadList:
			stopDownloadService();
			finish();
			break;
		default:
			break;
		}

	}

	public void startDownloadService() {

		Intent intent = new Intent(DownloadActivity.this, DownloadService.class);
		bindService(intent, conn, BIND_AUTO_CREATE);
		isUnbindFlag = false;

	}

	public void stopDownloadService() {
		// The receiver and the binding are released together because both were set up in onCreate.
		if (conn != null && !isUnbindFlag) {
			unregisterReceiver(mBroDownDetailsReceiver);
			unbindService(conn);
			isUnbindFlag = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopDownloadService();
		finish();
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater myInflater;
		private Context context;

		public MyAdapter(Context c) {
			this.myInflater = LayoutInflater.from(c);
			this.context = c;
		}

		@Override
		public int getCount() {
			return mDownloadSaver.size();
		}

		@Override
		public Object getItem(int i) {

			// Out-of-range positions yield null instead of an exception.
			if (i < mDownloadSaver.size())
				return mDownloadSaver.elementAt(i);
			else
				return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.share_item_downloading_mission, null);
				holder.fileName = (TextView) convertView.findViewById(R.id.m_downloading_filename);
				holder.progress = (TextView) convertView.findViewById(R.id.m_downloading_size_process);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pbDownloading);
				holder.thumPhoto = (ImageView) convertView.findViewById(R.id.btDownloadingFilepreview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Fields are reset because convertView may be a recycled row still showing another
			// mission.
			holder.progress.setText("0M/0M");
			holder.progressBar.setProgress(0);
			holder.fileName.setText("");
			MsgDownloader dl = mDownloadSaver.elementAt(position);
			holder.fileName.setText(mDownloadSaver.elementAt(position).getmFileName());
			// A value of 1 is treated as finished and -1 as failed. Any other value is treated as
			// a fraction of the file and scaled by 100 for the bar.
			if (dl.getmCurrProcess() == 1) {
				holder.progress.setText(R.string.toast_photo_download_complete);
				holder.progressBar.setProgress(100);
				// The thumbnail is decoded once, only for names without ".MOV", and cached on the
				// entry through setBg so later redraws reuse it.
				if (mDownloadSaver.elementAt(position).getBg() == null && mDownloadSaver.elementAt(position).getmFileName().indexOf(".MOV") == -1) {
					File f = new File(StaticValues.sElralioRealPhotoDirPath + mDownloadSaver.elementAt(position).getmFileName());
					if (f.exists())
						mDownloadSaver.elementAt(position).setBg(getBitmapFromFile(f, 157, 102));
				}
				holder.thumPhoto.setImageBitmap(mDownloadSaver.elementAt(position).getBg());

			} else if (dl.getmCurrProcess() == -1) {
				holder.progress.setText(R.string.toast_photo_download_failed);
			} else {
				double progress = mDownloadSaver.elementAt(position).getmCurrProcess() * 100;
				holder.progressBar.setProgress((int) progress);

				// Example: process 0.5 and file size 25000000 give 12.5 here, rounded to two
				// decimals, and 25 for the total below, so the row reads "12.5M/25M". The total is
				// truncated, not rounded.
				double currDownloadedSize = mDownloadSaver.elementAt(position).getmCurrProcess() * mDownloadSaver.elementAt(position).getmFileSize()
						/ 1000000;
				currDownloadedSize = new BigDecimal(currDownloadedSize).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

				int fileSize = (int) (mDownloadSaver.elementAt(position).getmFileSize() / 1000000);
				holder.progress.setText(String.valueOf(currDownloadedSize) + "M/" + String.valueOf(fileSize) + "M");
				if (mDownloadSaver.elementAt(position).getBg() != null) {

					holder.thumPhoto.setImageBitmap(mDownloadSaver.elementAt(position).getBg());
				}
			}

			return convertView;
		}

		class ViewHolder {
			TextView fileName;
			TextView progress;
			ProgressBar progressBar;
			ImageView thumPhoto;
		}
	}

	/**
	 * Called only from onServiceConnected after mDownloadSaver is replaced, so myAdapter stays
	 * null until then.
	 */
	public void initDownloadList() {

		myAdapter = new MyAdapter(DownloadActivity.this);
		mDownloadList.setAdapter(myAdapter);
	}

	/**
	 * Needs myAdapter to be set. The receiver calls this only when mDownloadSaver is non-empty,
	 * which happens only after initDownloadList has run.
	 */
	public void notifyListChange() {
		myAdapter.notifyDataSetChanged();
	}

	public void RegisteDownloadingDetailsReceiver() {
		mBroDownDetailsReceiver = new DownloadingDetailBroadcastReceiver();
		filterDownloadReceiver = new IntentFilter();
		filterDownloadReceiver.addAction("com.elralio.downloadingdetails");
		registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
	}

	public class DownloadingDetailBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("com.elralio.downloadingdetails")) {

				List<DMission> receDetail = (List<DMission>) intent.getSerializableExtra("DownloadingMissionsDetail");

				// Nothing to update before the service list has been loaded; this also keeps
				// notifyListChange from running without an adapter.
				if (mDownloadSaver.size() == 0) {

				} else {

					// Every saved entry is compared with every broadcast mission by file name. If
					// several missions share a name, the last one in the broadcast wins.
					for (int count1 = 0; count1 != mDownloadSaver.size(); count1++)
						for (int count = 0; count != receDetail.size(); count++) {
							DMission d = receDetail.get(count);
							if (mDownloadSaver.elementAt(count1).getmFileName().equals(d.getmFileName())) {
								mDownloadSaver.elementAt(count1).setmCurrProcess(d.getmCurrProcess());
								mDownloadSaver.elementAt(count1).setmFileSize(d.getmFileSize());
							}
						}
					notifyListChange();
				}
			}
		}

	};

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadService = (DownloadService.MyDownloadBinder) service;
			List<DMission> downloadingList = downloadService.getOperatingMissionsList();
			// The list is rebuilt only when the counts differ. With equal counts the existing rows
			// and adapter are kept, including when both are empty.
			if (downloadingList.size() != mDownloadSaver.size()) {

				Vector<MsgDownloader> receDetail = new Vector<MsgDownloader>();
				for (int count = 0; count != downloadingList.size(); count++) {
					DMission d = downloadingList.get(count);
					MsgDownloader md = new MsgDownloader(d.getmFileName(), d.getmLink(), d.getmCurrProcess(), d.getmFileSize());
					receDetail.add(md);

				}
				mDownloadSaver = receDetail;
				initDownloadList();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}

	};

	/**
	 * Decodes in two passes: the first reads only the bounds, and the second decodes with a sample
	 * size from computeSampleSize. The result is then scaled to DensityUtil.dip2px of half the
	 * requested width and height, which is 78 and 51 for 157 by 102. Returns null for a missing
	 * file or when decoding runs out of memory.
	 */
	public Bitmap getBitmapFromFile(File dst, int width, int height) {
		if (null != dst && dst.exists()) {
			BitmapFactory.Options opts = null;
			if (width > 0 && height > 0) {
				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(dst.getPath(), opts);
				// 计算图片缩放比例
				final int minSideLength = Math.min(width, height);
				opts.inSampleSize = computeSampleSize(opts, minSideLength, width * height);
				opts.inJustDecodeBounds = false;
				opts.inInputShareable = true;
				opts.inPurgeable = true;
			}
			try {
				return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(dst.getPath(), opts), DensityUtil.dip2px(this, width/2),DensityUtil.dip2px(this, height/2), true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Rounds the initial size up to a power of two when it is at most 8, and otherwise up to a
	 * multiple of 8. Example: 5 becomes 8, and 29 becomes (29+7)/8*8 = 32.
	 */
	public int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * lowerBound is the smallest factor that keeps the pixel count at or under maxNumOfPixels.
	 * upperBound is the largest factor that keeps both sides at least minSideLength. Example: a
	 * 4000 by 3000 image with 102 and 16014 gives lowerBound ceil(sqrt(749.3)) = 28 and upperBound
	 * min(39, 29) = 29, so 29 is returned. A value of -1 disables either limit.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

}
