/*
 * Shows a swipeable pager of images and videos whose URLs arrive as a string-array intent extra,
 * and lets the user delete, download or share the page in view. The mode extra decides the
 * actions: "Camera" offers a download button that hands the current URL to a bound download
 * service, and any other mode offers a share button that first opens a Wi-Fi confirmation screen.
 * Delete and share both go through confirmation activities, and onActivityResult routes each
 * result code to deleting the current page or opening ShareActivity. Deletion either sends an HTTP
 * GET to the camera or removes a local file, then rebuilds the adapter. Tapping an image or
 * pressing back finishes with a result code that tells the caller whether any deletion was
 * started.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.share.imageloader.UILBaseActivity;
import com.app.elralio.copter.activitys.share.previewer.MsgPreviewer;
import com.app.elralio.copter.activitys.share.service.DownloadService;
import com.app.elralio.copter.activitys.share.value.StaticValues;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Vector;

/**
 * 用来显示拍摄视频明细的Activity
 */
public class UILImagePagerActivity extends UILBaseActivity {

	/**
	 * Bundle key for the current page; onSaveInstanceState writes it, and on recreation onCreate
	 * prefers it over the position from the intent.
	 */
	private static final String STATE_POSITION = "STATE_POSITION";
	DisplayImageOptions displayOptions;
	ViewPager pager;
	/**
	 * Holds the non-null URLs only; page index i shows element i, so every removal is followed by
	 * a fresh adapter.
	 */
	Vector<String> imageUrls;
	/**
	 * Compared against "Camera" to choose camera-side actions; any other value takes the local
	 * path. onCreate replaces it with the intent extra.
	 */
	String mode = "Album";
	/**
	 * Set as soon as a deletion is dispatched, before its outcome is known, and read only by
	 * finishMySelf.
	 */
	boolean isNeedUpdateList = false;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected.
	 */
	private DownloadService.MyDownloadBinder mDownloadService = null;

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mDownloadService = (DownloadService.MyDownloadBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mDownloadService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_ac_image_pager);
		// The connection arrives asynchronously, so mDownloadService is still null when onCreate
		// returns.
		bindDownloadService();
		Bundle bundle = getIntent().getExtras();
		int pagerPosition = bundle.getInt(
				"com.nostra13.example.universalimageloader.IMAGE_POSITION", 0); // image number
		mode = (String) bundle.get("com.nostra13.example.universalimageloader.MODE");
		String[] tempImageUrls=bundle.getStringArray("com.nostra13.example.universalimageloader.IMAGES");
		imageUrls=new Vector<String>();
		// Null entries are skipped, so page indices count only the kept URLs.
		for (int count=0;count!=tempImageUrls.length;count++)
		{
			if (tempImageUrls[count]!=null)
			{
				imageUrls.add(tempImageUrls[count]);
			}
		}

		// A restored page position overrides the one from the intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}

		ImageButton btnDownloadThisPhoto = (ImageButton) findViewById(R.id.btnDownloadThisPhoto);
		ImageButton btnDeleteThisPhoto = (ImageButton) findViewById(R.id.btnDeleteThisPhoto);
		ImageButton btnShareThisPhoto = (ImageButton) findViewById(R.id.btnShareThisPhoto);

		btnDeleteThisPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(
						UILImagePagerActivity.this,
						SureToDeleteFileActivity.class);
				// The share flow also uses request code 0, so onActivityResult tells the two apart
				// by result code alone.
				startActivityForResult(intent, 0);
			}

		});
		if (mode.equals("Camera")) {
			btnDownloadThisPhoto.setVisibility(View.VISIBLE);
			btnShareThisPhoto.setVisibility(View.GONE);
			btnDownloadThisPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the URL of whichever page is showing at click time.
					MsgPreviewer msg = new MsgPreviewer(imageUrls.elementAt(pager
							.getCurrentItem()));
					mDownloadService.addRealDownloadMissions(msg);

				}

			});

		} else {
			btnDownloadThisPhoto.setVisibility(View.GONE);
			btnShareThisPhoto.setVisibility(View.VISIBLE);
			btnShareThisPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							UILImagePagerActivity.this,
							PleaseSwitchWifiActivity.class);
					startActivityForResult(intent, 0);
				}
			});

		}

		// Empty URIs get ic_empty and failed loads get ic_error; each view is reset before loading
		// so a recycled page shows no stale bitmap, and RGB_565 stores 2 bytes per pixel instead
		// of ARGB_8888's 4.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).resetViewBeforeLoading(true).cacheOnDisk(true)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setCurrentItem(pagerPosition);
		

	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call made from onCreate.
		unbindService(conn);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(STATE_POSITION, pager.getCurrentItem());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Inflates a fresh layout for each page and keeps no saved state; its count reads imageUrls
	 * live.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater = getLayoutInflater();

		ImagePagerAdapter() {
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same view object that instantiateItem returned for this page.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			View imageLayout = inflater.inflate(
					R.layout.share_item_pager_image, view, false);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			// Tapping the image closes the viewer the same way the back key does.
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishMySelf();
				}
			});			
			
			// Any URL containing ".MOV" anywhere shows the play button, e.g. "x/a.MOV?q" shows it
			// and "x/a.JPG" hides it; INVISIBLE still keeps its layout space.
			if (imageUrls.elementAt(position).indexOf(".MOV") == -1) {
				imageLayout.findViewById(R.id.btVideoPlay).setVisibility(
						View.INVISIBLE);
			} else {
				imageLayout.findViewById(R.id.btVideoPlay).setVisibility(
						View.VISIBLE);
				imageLayout.findViewById(R.id.btVideoPlay)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(
										getApplicationContext(),
										VideoPlayActivity.class);
								// Passes the full URL, query included; VideoPlayActivity strips
								// everything from "?" itself.
								intent.putExtra("imageUrl",
										imageUrls.elementAt(position));
								startActivity(intent);
							}
						});
			}
			ImageLoader.getInstance().displayImage(imageUrls.elementAt(position), imageView, displayOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							switch (failReason.getType()) {
								case OUT_OF_MEMORY:
									// After an out-of-memory failure the memory cache is cleared
									// so later loads have room; this image is not retried here.
									ImageLoader.getInstance().clearMemoryCache();
									break;
							}
							spinner.setVisibility(View.GONE);

						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);

						}
					});

			// The insertion index does not matter, because isViewFromObject matches pages by
			// object identity.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked; each known result code is tested on its own.
		if (resultCode == StaticValues.SURE_TO_DELETE_FILE) {
			deleteFile(pager.getCurrentItem());
		}

		if (resultCode == StaticValues.HAD_NOT_SWITCH_WIFI) {
			ToastUtil.showShortToast(getApplicationContext(), "仍连接着球形相机的Wifi，无法分享");
		}

		if (resultCode == StaticValues.HAD_SWITCH_WIFI) {
			String path = imageUrls.elementAt(pager.getCurrentItem());
			// The share screen receives the current URL minus its first seven characters.
			path = path.substring(7, path.length());
			Intent intent = new Intent(this,
					ShareActivity.class);
			intent.putExtra("photoPath", path);
			startActivity(intent);
		}
	}

	public void deleteFile(int position) {
		// A position outside the list is ignored.
		if (position >= 0 && position < imageUrls.size()) {
			ToastUtil.showLongToast(this, "正在删除...");
			if (mode.equals("Camera")) {
				deleteItemsInBallCamera(imageUrls.elementAt(position));
			} else {
				deleteItemsInLocalFolder(imageUrls.elementAt(position));
			}
			isNeedUpdateList=true;
		}
	}

	public void bindDownloadService() {
		Intent intent = new Intent(this, DownloadService.class);
		bindService(intent, conn, BIND_AUTO_CREATE);
	}


	public String getFileNameFromLink(String URL) {
		// Returns the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg"; with no slash,
		// lastIndexOf gives -1 and the whole string is returned.
		return URL.substring(URL.lastIndexOf("/") + 1, URL.length());		
	}

	public void deleteItemsInLocalFolder(String URL) {
		// The file path is the URL minus its first seven characters; the list entry is removed
		// only when that path names an existing regular file.
		String url = URL.substring(7, URL.length());
		File file = new File(url);
		// 路径为文件且不为空则进行删除
		if (file.exists() && file.isFile()) {
			file.delete();
			// Removes the entry at the current page, which is the URL deleteFile passed in.
			int tempNum = pager.getCurrentItem();
			if (tempNum >= 0 && tempNum < imageUrls.size()) {
				imageUrls.remove(pager.getCurrentItem());
			}
			// A new adapter makes the pager re-read the shortened count.
			pager.setAdapter(new ImagePagerAdapter());
			// Stays on the same index, which now shows the next entry; if the last entry was
			// removed it moves to the new last one, e.g. deleting index 2 of 3 leaves 2 entries
			// and shows index 1.
			if (tempNum >= 0 && tempNum < imageUrls.size()) {
				pager.setCurrentItem(tempNum);
			} else {
				pager.setCurrentItem(imageUrls.size() - 1);
			}
			ToastUtil.showShortToast(getApplicationContext(), "删除成功: "
					+ getFileNameFromLink(URL));
		}
	}

	/**
	 * Asks the camera to delete the file with a GET to the URL plus "?act=rm"; the list is updated
	 * only in the success callback.
	 */
	public void deleteItemsInBallCamera(final String URL) {
		ToastUtil.showLongToast(this, "2131231221" + getFileNameFromLink(URL) + "....");
		LogUtils.d("deleted image url:"+URL+"?act=rm");
		HttpUtils httpUtils=new HttpUtils();
		// The callback runs after the request completes, when the page in view may have changed,
		// so the entry is found by URL instead of by page index.
		httpUtils.send(HttpRequest.HttpMethod.GET, URL+"?act=rm", new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				// Runs when the request completes; the entry for the requested URL is removed and
				// the page current at that moment is kept in view.
				int tempNum = pager.getCurrentItem();
				int deletedIndex = imageUrls.indexOf(URL);
				if (deletedIndex >= 0) {
					imageUrls.remove(deletedIndex);
				}
				pager.setAdapter(new ImagePagerAdapter());
				if (tempNum >= 0 && tempNum < imageUrls.size()) {
					pager.setCurrentItem(tempNum);
				} else {
					pager.setCurrentItem(imageUrls.size() - 1);
				}
				ToastUtil.showShortToast(getApplicationContext(), "删除成功: " + getFileNameFromLink(URL));
			}

			@Override
			public void onFailure(HttpException e, String s) {
				// On failure the list and pager are left unchanged.
				ToastUtil.showShortToast(getApplicationContext(), "删除失败: "
								+ getFileNameFromLink(URL));
			}
		});

	}

	/**
	 * The result code tells the calling screen whether its list may need reloading.
	 */
	public void finishMySelf() {
		if (isNeedUpdateList == true) {
			setResult(StaticValues.NEED_UPDATE_LIST);
		} else {
			setResult(StaticValues.NOT_NEED_UPDATE_LIST);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		finishMySelf();
	}
}
