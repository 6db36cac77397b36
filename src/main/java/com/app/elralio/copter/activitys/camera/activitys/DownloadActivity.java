/*
 * Shows the downloads run by a bound download service, one row per file with a progress bar, a
 * size label and a thumbnail. On create it registers a broadcast receiver for progress updates and
 * binds the service. When the binding connects, the service's mission list is copied into a vector
 * of row models and an adapter is attached. Later broadcasts update those models in place by
 * matching file names and refresh the list. The close button, back and destroy all release the
 * receiver and the binding, guarded by a flag so this happens once. Sampling helpers pick a decode
 * scale for loading a scaled thumbnail from a file.
 */
package com.app.elralio.copter.activitys.camera.activitys;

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
import com.app.elralio.copter.activitys.camera.download.MsgDownloader;
import com.app.elralio.copter.activitys.camera.service.DMission;
import com.app.elralio.copter.activitys.camera.service.DownloadService;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.utils.DensityUtil;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

public class DownloadActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView mDownloadList;
	private IntentFilter filterDownloadReceiver;
	private DisplayImageOptions displayOptions;
	private DownloadingDetailBroadcastReceiver mBroDownDetailsReceiver;
	/**
	 * Row models read by the adapter. They are replaced as a whole when the service connects and
	 * changed in place by the receiver.
	 */
	private Vector<MsgDownloader> mDownloadSaver = new Vector<MsgDownloader>();
	/**
	 * True while unbound. The back key, the close button and onDestroy can each call
	 * stopDownloadService, and this flag lets only the first call release the receiver and
	 * binding.
	 */
	private boolean isUnbindFlag = true;
	public MyAdapter myAdapter = null;
	private DownloadService.MyDownloadBinder downloadService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_download);
		mDownloadList = (ListView) findViewById(R.id.m_downloading_mission_list);
		findViewById(R.id.btColseDownloadList).setOnClickListener(this);
		// The receiver is registered before binding, and stopDownloadService releases both
		// together under the same flag.
		RegisteDownloadingDetailsReceiver();
		startDownloadService();
		// The bind callback arrives only after onCreate returns, so these options exist before any
		// row is drawn.
		initDisplayOption();  
	}
	public void initDisplayOption() {
		// Shows a placeholder while loading and for empty URIs, caches in memory and on disk, and
		// decodes with integer subsampling in RGB_565 at 2 bytes per pixel.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.ic_share_preview)
				.showImageForEmptyUri(R.drawable.ic_empty).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	public void onBackPressed() {
		super.onBackPressed();
		// Later calls, such as the one from onDestroy, are skipped because the unbind flag is now
		// set.
		stopDownloadService();
		finish();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btColseDownloadList:
			stopDownloadService();
			finish();
			break;
		}
	}
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only because the binder is the service's own local binder class.
			downloadService = (DownloadService.MyDownloadBinder) service;
			List<DMission> list = downloadService.getOperatingMissionsList();
			// Rows are rebuilt only when the counts differ. Reconnecting with 3 missions while 3
			// rows exist changes nothing, and if the service has no missions both sizes are 0, so
			// no adapter is attached.
			if (list.size() != mDownloadSaver.size()) {
				Vector<MsgDownloader> receDetail = new Vector<MsgDownloader>();
				for (int count = 0; count != list.size(); count++) {
					DMission d = list.get(count);
					MsgDownloader md = new MsgDownloader(d.getmFileName(),
							d.getmLink(), d.getmCurrProcess(), d.getmFileSize());
					receDetail.add(md);
				}
				// The field points to a new vector, so the adapter and receiver read the rebuilt
				// rows from then on.
				mDownloadSaver = receDetail;
				initDownloadList();
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {        
			// Only the binder reference is dropped; the rows already shown stay in the list.
			downloadService = null;
		}
	};
	public void startDownloadService() {
		Intent intent = new Intent(this, DownloadService.class);
		bindService(intent,conn, Context.BIND_AUTO_CREATE);
		// Set as soon as the bind is requested, not when the connection arrives, so stopping
		// before the connection still unbinds.
		isUnbindFlag = false;
	}
	public void stopDownloadService() {
		// conn is assigned when the activity is created, so the flag is what prevents a second
		// unregister or unbind.
		if (conn != null&&!isUnbindFlag) {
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
	public void initDownloadList() {
		myAdapter = new MyAdapter(this);
		mDownloadList.setAdapter(myAdapter);
	}
	public void notifyListChange() {
		// The receiver calls this only when rows exist. Rows become non-empty only in
		// onServiceConnected, right before initDownloadList creates the adapter, so myAdapter is
		// set by then.
		myAdapter.notifyDataSetChanged();
	}
	public void RegisteDownloadingDetailsReceiver() {
		mBroDownDetailsReceiver = new DownloadingDetailBroadcastReceiver();
		filterDownloadReceiver = new IntentFilter();
		// Only intents with this action reach the receiver; onReceive checks the action again.
		filterDownloadReceiver.addAction("com.elralio.downloadingdetails");
		registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
	}
	public class MyAdapter extends BaseAdapter {
		public MyAdapter(Context ctx) {
			myInflater = LayoutInflater.from(ctx);
			this.context = ctx;
		}
		private LayoutInflater myInflater;
		private Context context;
		class ViewHolder {
			TextView fileName;
			TextView progress;
			ProgressBar progressBar;
			ImageView thumPhoto;
			ImageView ivVideo;
		}
		public int getCount() {
			return mDownloadSaver.size();
		}
		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			return ((position < mDownloadSaver.size()) ? mDownloadSaver
					.elementAt(position) : null);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row inflates the layout and caches its child views in a holder stored as the
			// tag; a recycled row reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(
						R.layout.share_item_downloading_mission, null);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.m_downloading_filename);
				holder.progress = (TextView) convertView
						.findViewById(R.id.m_downloading_size_process);
				holder.progressBar = (ProgressBar) convertView
						.findViewById(R.id.pbDownloading);
				holder.thumPhoto = (ImageView) convertView
						.findViewById(R.id.btDownloadingFilepreview);
				holder.ivVideo = (ImageView) convertView
						.findViewById(R.id.ivVideo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Recycled rows keep the previous row's values, so every field is reset before the
			// current row is filled.
			holder.progress.setText("0M/0M");
			holder.progressBar.setProgress(0);
			holder.fileName.setText("");
			holder.thumPhoto.setImageResource(R.mipmap.ic_share_preview);
			// The video badge shows when the name contains ".MOV" anywhere; the match is
			// case-sensitive, so "clip.mov" gets no badge.
			if (mDownloadSaver.elementAt(position).getmFileName()
					.indexOf(".MOV") == -1) {
				holder.ivVideo.setVisibility(View.INVISIBLE);
			} else {
				holder.ivVideo.setVisibility(View.VISIBLE);
			}
			holder.fileName
					.setText(mDownloadSaver.elementAt(position).getmFileName());
			// Progress is read as a fraction: 1 means complete, -1 means failed, and any other
			// value is scaled to the bar and the size label.
			if (mDownloadSaver.elementAt(position).getmCurrProcess() == 1) {
				holder.progress
						.setText(App.getInstance().getString(
								R.string.toast_photo_download_complete));
				holder.progressBar.setProgress(100);
				ImageLoader.getInstance().displayImage(
						"file://" + StaticValues.sElralioRealPhotoDirPath
								+ mDownloadSaver.elementAt(position).getmFileName(),
						holder.thumPhoto, displayOptions,
						new ImageLoadingListener() {
							public void onLoadingStarted(String imageUri, View view) {
							}
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								switch (failReason.getType()) {
								case IO_ERROR:
									LogUtils.d("====IO_EEROR");
									break;
								case DECODING_ERROR:
									LogUtils.d("====DECODING_ERROR");
									break;
								case NETWORK_DENIED:
									LogUtils.d("====NETWORK_DENIED");
									break;
								case OUT_OF_MEMORY:
									LogUtils.d("====OUT_OF_MEMORY");
									// On out-of-memory the in-memory cache is cleared so later
									// loads have room.
									ImageLoader.getInstance().clearMemoryCache();
									break;
								case UNKNOWN:
									break;
								default:
									break;
								}
							}
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {            
								}
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
			} else if (mDownloadSaver.elementAt(position).getmCurrProcess() == -1) {
				// A failed row keeps the zero progress and placeholder image set by the reset
				// above.
				holder.progress
						.setText(App.getInstance().getString(
								R.string.toast_photo_download_failed));
			} else {
				double temp = (mDownloadSaver.elementAt(position)
						.getmCurrProcess() * 100);
				holder.progressBar.setProgress((int) temp);
				// Worked example: progress 0.5 and size 25,000,000 give a bar of 50 and 0.5 ×
				// 25,000,000 / 1,000,000 = 12.5, rounded half-up to two places (12.3456 would
				// become 12.35).
				temp = (mDownloadSaver.elementAt(position).getmCurrProcess()
						* mDownloadSaver.elementAt(position).getmFileSize() / (1000 * 1000));
				temp = (new BigDecimal(temp)).setScale(2, BigDecimal.ROUND_HALF_UP)
						.doubleValue();
				// The total is truncated to an integer, so 25,900,000 shows as 25 and the label
				// reads "12.5M/25M".
				int temp2 = (int) (mDownloadSaver.elementAt(position)
						.getmFileSize() / (1000 * 1000)); 
				holder.progress.setText(String.valueOf(temp) + "M/"
						+ String.valueOf(temp2) + "M");
			}
			return convertView;
		}
	}
	public class DownloadingDetailBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.elralio.downloadingdetails")) {
				List<DMission> list = (List<DMission>) intent
						.getSerializableExtra("DownloadingMissionsDetail");
				// Nothing happens until rows exist. Only rows whose name matches a broadcast
				// mission are updated; missions without a matching row are ignored, and rows are
				// never added here.
				if (mDownloadSaver.size() != 0) {
					for (int count1 = 0; count1 != mDownloadSaver.size(); count1++) {
						for (int count = 0; count != list.size(); count++) {
							DMission d = list.get(count);
							if (mDownloadSaver.elementAt(count1).getmFileName()
									.equals(d.getmFileName())) {
								mDownloadSaver.elementAt(count1).setmCurrProcess(
										d.getmCurrProcess());
								mDownloadSaver.elementAt(count1).setmFileSize(
										d.getmFileSize());
							}
						}
					}
					notifyListChange();
				}
			}
		}
	}
	/**
	 * lowerBound is the smallest scale that keeps the pixel count within maxNumOfPixels, and
	 * upperBound is the largest that keeps both sides at least minSideLength. Passing -1 disables
	 * either limit. Example: 4000×3000 with minSide 100 and maxPixels 20000 gives lower ceil(√600)
	 * = 25 and upper min(40, 30) = 30, so the result is 30.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math
				.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math
				.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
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
	public int computeSampleSize(BitmapFactory.Options options,
			int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength,
				maxNumOfPixels);
		int roundedSize;
		// Sizes up to 8 round up to a power of two (3 becomes 4); larger sizes round up to a
		// multiple of 8, so 30 becomes (37 / 8) × 8 = 32.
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
	 * 获得缩略图
	 * 
	 */
	public Bitmap getBitmapFromFile(File dst, int width, int height) {
		// Returns null when the file is absent or decoding runs out of memory. With a non-positive
		// width or height the options stay null and the full image is decoded before scaling.
		if (null != dst && dst.exists()) {
			BitmapFactory.Options opts = null;
			if (width > 0 && height > 0) {
				opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// A bounds-only decode fills outWidth and outHeight without allocating pixels, and
				// the sample size is computed from those values.
				BitmapFactory.decodeFile(dst.getPath(), opts);
				// 计算图片缩放比例
				final int minSideLength = Math.min(width, height);
				opts.inSampleSize = computeSampleSize(opts, minSideLength, width
						* height);
				opts.inJustDecodeBounds = false;
				opts.inInputShareable = true;
				opts.inPurgeable = true;
			}
			try {
				// The output is half the requested size in dp, converted to pixels. The halving is
				// integer division, so a width of 201 becomes 100 dp.
				return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(
						dst.getPath(), opts), DensityUtil.dip2px(this, width / 2),
						DensityUtil.dip2px(this, height / 2), true);
			} catch (OutOfMemoryError e) {
				// The error is swallowed and the method falls through to return null.
				e.printStackTrace();
			}

		}
		return null;
	}
}
