/*
 * Shows a horizontal, scrollable strip of thumbnails and loads each one on its own background
 * thread. The thumbnail can come from a resource id, a local file, an image URL or a video
 * thumbnail URL, and downloaded bytes are cached under a fixed thumbs folder. addImage and
 * addVideo append an ImageView and an ImageItem to listImage, then start a DownloadThread keyed by
 * the item's list index. That thread decodes a downsampled bitmap into the item and posts a
 * message with the index in arg1, and MyHandler sizes the view and shows the bitmap. Clicking an
 * item marks it red and reports its index to the listener, and an optional five second SleepThread
 * timer fades the strip out.
 */
package com.app.elralio.copter.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ElralioGallery extends LinearLayout implements View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Stays true while the strip should remain visible. SleepThread checks it before and after its
	 * sleep, so clearing it during a touch stops a pending fade.
	 */
	boolean isShow = true;
	Context mContext;

	int viewWidth;
	int viewHeight;
	// last view focused
	int lastFocus = -1;
	int thisFocus = 0;

	HorizontalScrollView hScrollView;

	LinearLayout mLayout;

	private MyHandler myHandler;

	ElralioGalleryListener mListener;
	ElralioScrollDragListener mScrollListener;

	/**
	 * An item's position in this list is also its ImageView id and its DownloadThread index. Items
	 * are only appended, so these three always agree.
	 */
	List<ImageItem> listImage;
	SleepThread sleepThread;

	private File myDir;

	enum SourceType {
		FILE_IMAGE, STREAM_IMAGE, FILE_VIDEO, STREAM_VIDEO, RESID_IMAGE
	}

	/**
	 * The download thread writes bitmapItem and sourceType is read from it; MyHandler reads the
	 * bitmap only after that thread's message arrives.
	 */
	class ImageItem {
		ImageView imageItem;
		Bitmap bitmapItem;
		DownloadThread threadItem;
		SourceType sourceType;
		Object dataSource;
		boolean loaded;
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (listImage == null)
				return;
			// A fade message leaves arg1 at 0, so it also reapplies item 0's bitmap when that
			// bitmap is loaded.
			if (msg.arg1 < listImage.size()
					&& listImage.get(msg.arg1).bitmapItem != null) {

				ViewGroup.LayoutParams lp = listImage.get(msg.arg1).imageItem
						.getLayoutParams();
				// Fixes the height and scales the width to keep the bitmap's aspect ratio, e.g.
				// viewHeight 100 with a 300x200 bitmap gives width 100*300/200 = 150.
				lp.height = viewHeight;
				int width = listImage.get(msg.arg1).bitmapItem.getWidth();
				lp.width = lp.height * width
						/ listImage.get(msg.arg1).bitmapItem.getHeight();

				listImage.get(msg.arg1).imageItem.setLayoutParams(lp);

				listImage.get(msg.arg1).imageItem
						.setImageBitmap(listImage.get(msg.arg1).bitmapItem);
			}
			// 99 is sent by SleepThread to fade the strip out
			if (msg.what == 99) {
				AlphaAnimation anim = new AlphaAnimation(1.0f, 0f);
				anim.setDuration(700);
				hScrollView.startAnimation(anim);
				hScrollView.setVisibility(View.INVISIBLE);
				if (sleepThread != null) {
					sleepThread.interrupt();
					sleepThread = null;
				}
				isShow = false;
			}
		}
	}

	public ElralioGallery(Context context, int width, int height) {
		super(context);
		mContext = context;
		viewWidth = width;
		viewHeight = height;
		// The layout is 10 px taller than the thumbnails, and computeSampleSize divides by this
		// taller height rather than by viewHeight.
		setLayoutParams(new LayoutParams(width, height + 10));
		hScrollView = new HorizontalScrollView(context);
		hScrollView.setPadding(0, 0, 0, 0);
		// Forwards raw touches to mScrollListener until setToHide(true) replaces this listener.
		hScrollView.setOnTouchListener(this);
		addView(hScrollView);
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setPadding(0, 0, 0, 0);

		hScrollView.addView(mLayout);
		myHandler = new MyHandler();
		listImage = new ArrayList<ImageItem>();


		// Cache folder for downloaded thumbnails, created here if absent; DownloadThread reads and
		// writes files in it.
		myDir = new File("/sdcard/Lingo/Images/Thumbs");
		if (!myDir.exists()) {
			myDir.mkdirs();
		}
	}

	/**
	 * Passing true starts the fade timer and installs two touch listeners; the one on hScrollView
	 * replaces the drag forwarding set in the constructor. Passing false only cancels a running
	 * timer and leaves the listeners in place.
	 */
	public void setToHide(boolean bHide) {
		if (bHide) {
			sleepThread = new SleepThread();
			sleepThread.start();

			setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Touching the gallery while the strip is hidden fades it back in and restarts
					// the timer; returning false lets the touch carry on to other handlers.
					if (hScrollView.getVisibility() == View.INVISIBLE) {
						AlphaAnimation anim = new AlphaAnimation(0f, 1.0f);
						anim.setDuration(700);
						hScrollView.startAnimation(anim);
						hScrollView.setVisibility(View.VISIBLE);
						if (sleepThread == null) {
							sleepThread = new SleepThread();
							sleepThread.start();
						}
						isShow = true;

					}
					return false;
				}
			});

			hScrollView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Down and move cancel the timer and clear isShow so a sleep already under way
					// cannot fade the strip mid-drag; up starts a fresh five second countdown.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (sleepThread != null) {
							sleepThread.interrupt();
							sleepThread = null;
						}
						isShow = false;
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (sleepThread != null) {
							sleepThread.interrupt();
							sleepThread = null;
						}
						isShow = false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						if (sleepThread == null) {
							sleepThread = new SleepThread();
							sleepThread.start();
						}
						isShow = true;
					}
					return false;
				}
			});
		} else {
			if (sleepThread != null) {
				sleepThread.interrupt();
				sleepThread = null;
			}
		}

	}

	public void addImage(Object strUrl) {
		if (strUrl == null)
			return;

		ImageItem tmpItem = new ImageItem();
		tmpItem.dataSource = strUrl;
		tmpItem.imageItem = new ImageView(mContext);
		tmpItem.imageItem.setScaleType(ImageView.ScaleType.FIT_XY);
		tmpItem.imageItem.setPadding(4, 4, 4, 4);
		// The id is taken before the add, so it equals the item's index once added, and onClick
		// relies on that.
		tmpItem.imageItem.setId(listImage.size());
		tmpItem.imageItem.setOnClickListener(this);
		mLayout.addView(tmpItem.imageItem);

		if (strUrl instanceof Integer) {
			tmpItem.sourceType = SourceType.RESID_IMAGE;
		} else if (strUrl instanceof String) {
			// A leading slash marks a local absolute path; any other string is treated as a URL.
			// Any other object type leaves sourceType null, the loader's switch then throws, its
			// catch swallows the error, and the item stays blank.
			if (((String) strUrl).substring(0, 1).equals("/")) {
				tmpItem.sourceType = SourceType.FILE_IMAGE;
			} else {
				tmpItem.sourceType = SourceType.STREAM_IMAGE;
			}
		}

		listImage.add(tmpItem);
		// size() - 1 is the index just added, matching the ImageView id.
		tmpItem.threadItem = new DownloadThread(listImage.size() - 1);
		tmpItem.threadItem.start();
	}

	public void addVideo(String strUrl) {
		if (strUrl == null)
			return;

		ImageItem tmpItem = new ImageItem();
		tmpItem.dataSource = strUrl;
		tmpItem.imageItem = new ImageView(mContext);
		tmpItem.imageItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
		tmpItem.imageItem.setPadding(4, 4, 4, 4);
		tmpItem.imageItem.setId(listImage.size());
		tmpItem.imageItem.setOnClickListener(this);
		mLayout.addView(tmpItem.imageItem);

		if (strUrl.substring(0, 1).equals("/")) {
			tmpItem.sourceType = SourceType.FILE_VIDEO;
		} else {
			tmpItem.sourceType = SourceType.STREAM_VIDEO;
		}

		listImage.add(tmpItem);
		tmpItem.threadItem = new DownloadThread(listImage.size() - 1);
		tmpItem.threadItem.start();
	}

	class SleepThread extends Thread {
		@Override
		public void run() {
			// Runs once per thread: if isShow is already false it exits at once. An interrupt
			// during the sleep lands in the catch, so no fade is sent.
			if (isShow) {
				try {
					sleep(5000);
					// Fades only if the strip is still meant to show and is really on screen after
					// the wait.
					if (isShow && mLayout.isShown()
							&& mLayout.getVisibility() == View.VISIBLE) {
						Message msg = myHandler.obtainMessage();
						msg.what = 99;
						myHandler.sendMessage(msg);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * Calculate the sample ratio
	 */
	int computeSampleSize(int imageHeight) {
		// Sample ratio is image height over layout height, rounded down, e.g. 600 / 110 = 5. A
		// source shorter than the layout gives 0, which is raised to 1 so the image is never
		// scaled up.
		int be = imageHeight / getLayoutParams().height;
		if (be <= 0) {
			be = 1;
		}

		return be;
	}

	public byte[] streamToBytes(InputStream is) {
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			// Reads until end of stream. An IOException ends the read early and returns null, so
			// incomplete data is never used.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return null;
		}
		return os.toByteArray();
	}

	public byte[] streamToBytes(String filename) {
		FileInputStream is = null;

		File myFile = new File(filename);
		try {
			is = new FileInputStream(myFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}

		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		byte[] buffer = new byte[1024];
		int len;
		try {
			// Reads the whole file into memory before decoding.
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return os.toByteArray();
	}

	public void setFocusItem(int index) {
		if ((index < 0) || (index >= listImage.size())) {
			return;
		}

		// Clears the previous highlight before marking the new one; clicking the highlighted item
		// again changes nothing.
		if (lastFocus != index) {
			if (lastFocus == -1) {

				listImage.get(index).imageItem
						.setBackgroundColor(Color.RED);
				lastFocus = index;
			} else {
				listImage.get(lastFocus).imageItem
						.setBackgroundColor(Color.TRANSPARENT);
				listImage.get(index).imageItem
						.setBackgroundColor(Color.RED);
				lastFocus = index;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The view id is the item's list index, set in addImage and addVideo.
		thisFocus = v.getId();
		setFocusItem(v.getId());
		if (mListener != null) {
			mListener.elralioGalleryCallback(v.getId());
		}
	}

	public void close() {
		if (listImage != null && listImage.size() > 0) {
			// Interrupts each loader that is still running and recycles each bitmap, then removes
			// the scroll view from this layout.
			for (int i = listImage.size() - 1; i >= 0; i--) {
				if (listImage.get(i).threadItem != null
						&& listImage.get(i).threadItem.isAlive()) {
					listImage.get(i).threadItem.interrupt();
				}

				if (listImage.get(i).bitmapItem != null
						&& !listImage.get(i).bitmapItem.isRecycled()) {
					listImage.get(i).bitmapItem.recycle();
				}
			}
		}
		removeAllViews();
	}

	class DownloadThread extends Thread {

		int imgIndex;

		public DownloadThread(int index) {
			imgIndex = index;
		}

		@Override
		public void run() {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				Message msg;
				// Each thread obtains one message and sends it once, with arg1 set to its own
				// index.
				msg = myHandler.obtainMessage();
				switch (listImage.get(imgIndex).sourceType) {
				case RESID_IMAGE: {
					// Two-pass decode: the first pass only fills outHeight, which picks the sample
					// size; the second pass decodes the real, smaller bitmap.
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(mContext.getResources(),
							(Integer) listImage.get(imgIndex).dataSource, opt);
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inSampleSize = computeSampleSize(opt.outHeight);
					opt.inJustDecodeBounds = false;

				    opt.inPurgeable = true;
					opt.inInputShareable = true;
					
					listImage.get(imgIndex).bitmapItem = BitmapFactory
							.decodeResource(mContext.getResources(),
									(Integer) listImage.get(imgIndex).dataSource,
									opt);

					msg.arg1 = imgIndex;
					myHandler.sendMessage(msg);
				}
					break;
				case FILE_IMAGE: {
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(
							(String) listImage.get(imgIndex).dataSource, opt);
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inSampleSize = computeSampleSize(opt.outHeight);
					opt.inJustDecodeBounds = false;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
					// The file is decoded from a byte array in memory instead of straight from the
					// path.
					byte[] buf = streamToBytes((String) listImage
							.get(imgIndex).dataSource);

					listImage.get(imgIndex).bitmapItem = BitmapFactory
							.decodeByteArray(buf, 0, buf.length, opt);
					msg.arg1 = imgIndex;
					myHandler.sendMessage(msg);
				}
					break;
				case STREAM_IMAGE: {

					URL url = new URL((String) listImage.get(imgIndex).dataSource);
					// The cache file is named after the whole URL, so two pictures of one name in
					// other folders are kept apart.
					String wfilename = url.toString().replaceAll("[^\\w.-]", "_");

					File tmpFile = new File(myDir.getPath(), wfilename);
					// A cache hit decodes from disk and never touches the network.
					if (tmpFile.exists()) {
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(
								myDir.getPath() + "/" + wfilename, opt);
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inJustDecodeBounds = false;

						opt.inPurgeable = true;
						opt.inInputShareable = true;
						opt.inSampleSize = computeSampleSize(opt.outHeight);
						listImage.get(imgIndex).bitmapItem = BitmapFactory
								.decodeFile(myDir.getPath() + "/" + wfilename,
										opt);
						msg.arg1 = imgIndex;
						myHandler.sendMessage(msg);
					} else {
						// On a cache miss the whole response is read into memory and decoded, and
						// the raw bytes are written to the cache file so the next load of this URL
						// hits the disk.
						URLConnection urlConn = url.openConnection();
						urlConn.setDoInput(true);
						urlConn.connect();
						InputStream is = urlConn.getInputStream();
						byte[] buf = streamToBytes(is);
						is.close();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
						opt.inPreferredConfig = Bitmap.Config.RGB_565;

						opt.inJustDecodeBounds = false;
						opt.inInputShareable = true;
						opt.inPurgeable = true;
						opt.inSampleSize = computeSampleSize(opt.outHeight);
						listImage.get(imgIndex).bitmapItem = BitmapFactory
								.decodeByteArray(buf, 0, buf.length, opt);

						FileOutputStream out = new FileOutputStream(tmpFile);
						out.write(buf);
						out.flush();
						out.close();
						msg.arg1 = imgIndex;
						myHandler.sendMessage(msg);
					}
				}
					break;
				case STREAM_VIDEO: {
					// The thumbnail URL is derived from the given one, e.g. ".../clip.jpg" becomes
					// ".../clip_s.gif", and that URL is then fetched and cached like an image.
					URL url = new URL(((String) listImage.get(imgIndex).dataSource)
							.replace(".jpg", "_s.gif"));
					String wfilename = url.toString().replaceAll("[^\\w.-]", "_");

					File tmpFile = new File(myDir.getPath(), wfilename);
					if (tmpFile.exists()) {
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(
								myDir.getPath() + "/" + wfilename, opt);
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inJustDecodeBounds = false;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						opt.inSampleSize = computeSampleSize(opt.outHeight);

						listImage.get(imgIndex).bitmapItem = BitmapFactory
								.decodeFile(myDir.getPath() + "/" + wfilename,
										opt);
						msg.arg1 = imgIndex;
						myHandler.sendMessage(msg);
					} else {
						URLConnection urlConn = url.openConnection();
						urlConn.setDoInput(true);
						urlConn.connect();
						InputStream is = urlConn.getInputStream();
						byte[] buf = streamToBytes(is);
						is.close();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inJustDecodeBounds = false;
						opt.inInputShareable = true;
						opt.inPurgeable = true;
						opt.inSampleSize = computeSampleSize(opt.outHeight);
						listImage.get(imgIndex).bitmapItem = BitmapFactory
								.decodeByteArray(buf, 0, buf.length, opt);

						FileOutputStream out = new FileOutputStream(tmpFile);
						out.write(buf);
						out.flush();
						out.close();
						msg.arg1 = imgIndex;
						myHandler.sendMessage(msg);
					}
				}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Asks for a collection after each load, since every thread leaves decode buffers
			// behind.
			System.gc();
		}

	}

	public void setOnElralioGalleryListener(ElralioGalleryListener inListener) {
		mListener = inListener;
	}

	public void setOnElralioScrollDragListener(ElralioScrollDragListener inListener) {
		mScrollListener = inListener;
	}

	public interface ElralioGalleryListener {
		public void elralioGalleryCallback(int index);
	}

	public interface ElralioScrollDragListener {
		/**
		 * Receives every touch on the strip while the constructor's listener is still in place.
		 */
		public void ehangeScrollDragCallback(MotionEvent event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mScrollListener != null) {
			mScrollListener.ehangeScrollDragCallback(event);
		}
		// Returns false so the scroll view still scrolls after the event is forwarded.
		return false;
	}
}
