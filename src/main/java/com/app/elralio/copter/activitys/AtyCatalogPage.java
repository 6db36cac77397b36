/*
 * Builds a full-screen catalog page in code from absolute layouts scaled against a 1280×720
 * design, then downloads a product list over HTTP on a background thread. The worker reads the
 * response line by line and posts each line to a main-thread Handler. The Handler parses tag lines
 * into the shared MyProditem and, on a closing item line, lays out a product tile and starts a
 * fresh item. Tiles fill a horizontally scrolling two-row grid whose container grows to fit.
 * initHandler must run before GetProductList, because the worker posts to mHandler.
 */
package com.app.elralio.copter.activitys;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.bean.ProdDetail;
import com.app.elralio.copter.utils.GlobalClass;
import com.app.elralio.copter.widget.FloProdItem;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class AtyCatalogPage extends BaseActivity implements
		GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Scratch layout params reassigned for each view placed, so its value only matters right after
	 * it is set.
	 */
	private ViewGroup.LayoutParams lp;
	/**
	 * Layout params of the tile container, enlarged by AddProdItem as tiles are added.
	 */
	private ViewGroup.LayoutParams floP;
	private AbsoluteLayout mainLayout;
	private AbsoluteLayout FloProductList;
	private int iBackGround;
	private int MainWord;

	HorizontalScrollView MyScrollView;

	Handler mHandler;

	/**
	 * Item currently being filled. LoadXML creates it before any line is posted, and the handler
	 * replaces it after each closing item line.
	 */
	ProdDetail.Proditem MyProditem;

	AbsoluteLayout frameLayout;

	/**
	 * Message code for one raw line of the response.
	 */
	public static final int ADD_PROD_ITEM = 1000;

	private GestureDetector mGestureDetector;

	private View MyView;

	/**
	 * Set on the first back press so that onKeyDown acts only once.
	 */
	private boolean isClosing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		frameLayout = new AbsoluteLayout(this);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		GlobalClass.height = metrics.heightPixels;
		GlobalClass.width = metrics.widthPixels;
		// The scale factors compare the screen with a 1280×720 layout; for example, 1920×1080
		// gives 1.5 on each axis. The layout below is sized through GlobalClass.addRateX and
		// addRateY.
		GlobalClass.rateX = GlobalClass.width / 1280f;
		GlobalClass.rateY = GlobalClass.height / 720f;

		// 获得前台的画布背景，初始化
		lp = new ViewGroup.LayoutParams(GlobalClass.width, GlobalClass.height);
		frameLayout.setLayoutParams(lp);
		setContentView(frameLayout, lp);

		int[] iImage = { R.mipmap.bg_main, R.mipmap.img_m_sea,
				R.mipmap.btn_m_sky, R.mipmap.btn_m_skys, R.mipmap.btn_m_land,
				R.mipmap.btn_m_lands };

		// The background is taken from index 0 and the title image from index 1.
		iBackGround = iImage[0];
		MainWord = iImage[1];

		mainLayout = new AbsoluteLayout(this);
		// mainLayout spans the full width and the height left over after the bottom bar, which is
		// the img_bar bitmap height scaled by addRateY.
		frameLayout.addView(mainLayout, frameLayout.getLayoutParams().width,
				GlobalClass.height
						- GlobalClass.addRateY(BitmapFactory.decodeResource(
								getResources(), R.mipmap.img_bar).getHeight()));

		ImageView vAppBar = GlobalClass.setImageView(R.mipmap.img_bar,
				ImageView.ScaleType.FIT_XY, this);

		// The bar's y is mainLayout's height, so the bar sits directly below mainLayout and fills
		// the rest of the screen.
		lp = new AbsoluteLayout.LayoutParams(frameLayout.getLayoutParams().width, GlobalClass
				.addRateY(BitmapFactory.decodeResource(getResources(),
						R.mipmap.img_bar).getHeight()), 0,
				mainLayout.getLayoutParams().height);

		frameLayout.addView(vAppBar, lp);

		mainLayout.setOnTouchListener(AtyCatalogPage.this);
		// The detector only sees the events that onTouch forwards, and onTouch forwards only those
		// from Button views.
		mGestureDetector = new GestureDetector(this);
		mGestureDetector.setIsLongpressEnabled(true);

		mainLayout.setBackgroundResource(iBackGround);

		// 放主字
		ImageView ivMainWord = GlobalClass.setImageView(MainWord,
				ImageView.ScaleType.FIT_XY, this);

		// Centres the title horizontally: x is half the width left after its scaled width, and y
		// is 10 scaled px from the top.
		lp = new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(GlobalClass
				.GetImgWidth(ivMainWord)), GlobalClass
				.addRateY(GlobalClass.GetImgHeight(ivMainWord)),
				(mainLayout.getLayoutParams().width - GlobalClass
						.addRateX(GlobalClass.GetImgWidth(ivMainWord))) / 2,
				GlobalClass.addRateY(10));

		mainLayout.addView(ivMainWord, lp);

		Button btnReturn = new Button(this);
		btnReturn.setBackgroundResource(R.mipmap.btn_return);
		// Places the return button at the bottom-right corner, inset from each edge by its own
		// size plus 10 before scaling.
		AbsoluteLayout.LayoutParams absolp= new AbsoluteLayout.LayoutParams(
				GlobalClass.addRateX(btnReturn.getBackground()
						.getMinimumWidth()), GlobalClass.addRateY(btnReturn
						.getBackground().getMinimumHeight()),
				frameLayout.getLayoutParams().width
						- GlobalClass
								.addRateX(btnReturn.getBackground()
										.getMinimumWidth() + 10),
				frameLayout.getLayoutParams().height
						- GlobalClass
								.addRateX(btnReturn.getBackground()
										.getMinimumHeight() + 10));

		frameLayout.addView(btnReturn, absolp);

		// 为按钮设置点击事件
		btnReturn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// Goes through onKeyDown so that this button and the hardware back key share the
				// single-close guard.
				KeyEvent MyKeyDown = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, MyKeyDown);
			}
		});

		MyScrollView = new HorizontalScrollView(this);

		// The scroller spans the width less 10 scaled px, starting 5 px in, and the height less
		// 140, starting 70 down. This leaves 70 px bands above and below it.
		lp = new AbsoluteLayout.LayoutParams(GlobalClass.width - GlobalClass.addRateX(10), GlobalClass.height
				- GlobalClass.addRateY(140), GlobalClass.addRateX(5), GlobalClass.addRateY(70));
		mainLayout.addView(MyScrollView, lp);

		FloProductList = new AbsoluteLayout(this);
		// The tile container starts at zero size. AddProdItem widens and heightens it so the
		// scroller can reach every tile.
		lp = new AbsoluteLayout.LayoutParams(0,
				0, GlobalClass.addRateX(0), GlobalClass
						.addRateY(0));
		MyScrollView.addView(FloProductList, lp);

		MyScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				}
				return false;
			}
		});

		// The handler must exist before GetProductList starts the worker, which posts messages to
		// mHandler.
		initHandler();

		GetProductList();

	}

	private void initHandler() {
		// Created in onCreate, so the callback runs on the main thread, where views may be
		// changed.
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {

				case ADD_PROD_ITEM:
					String inputLine = msg.getData().getString("inputLine");

					if (inputLine != null) {
						inputLine = inputLine.trim();
						// Lines are trimmed and then matched by their leading tag. Lines of 10 or
						// more characters are checked against the field tags; lines of 7 to 9
						// characters are checked only against the closing item tag. For example,
						// '<hot>1</hot>' is 12 characters and sets ProductHot to '1', while an
						// empty '<id></id>' is 9 characters and is ignored.
						if (inputLine.length() >= 10) {
							if (inputLine.substring(0, 4).equals("<id>")) {
								// replace removes every occurrence of the tag in the line, keeping
								// whatever text lies between the tags.
								inputLine = inputLine.replace("<id>", "");
								inputLine = inputLine.replace("</id>", "");
								MyProditem.ProductID = inputLine;
							} else if (inputLine.substring(0, 9).equals(
									"<modelid>")) {
								inputLine = inputLine.replace("<modelid>", "");
								inputLine = inputLine.replace("</modelid>", "");
								MyProditem.ProductModelID = inputLine;
							} else if (inputLine.substring(0, 7).equals(
									"<model>")) {
								inputLine = inputLine.replace("<model>", "");
								inputLine = inputLine.replace("</model>", "");
								MyProditem.ProductModel = inputLine;
							} else if (inputLine.substring(0, 10).equals(
									"<capacity>")) {
								inputLine = inputLine
										.replace("<capacity>", "");
								inputLine = inputLine.replace("</capacity>", "");
								MyProditem.ProductCapacity = inputLine;
							} else if (inputLine.substring(0, 10).equals(
									"<useareas>")) {
								inputLine = inputLine
										.replace("<useareas>", "");
								inputLine = inputLine.replace("</useareas>", "");
								MyProditem.ProductUseareas = inputLine;
							} else if (inputLine.substring(0, 9).equals(
									"<picture>")) {
								inputLine = inputLine.replace("<picture>", "");
								inputLine = inputLine.replace("</picture>", "");
								MyProditem.ProductPictureUrl = inputLine;
							} else if (inputLine.substring(0, 5).equals("<hot>")) {
								inputLine = inputLine.replace("<hot>", "");
								inputLine = inputLine.replace("</hot>", "");
								MyProditem.ProductHot = inputLine;
							}
						} else if (inputLine.length() >= 7) {
							// Hands the filled item to AddProdItem, then creates a new item, so
							// later lines fill a fresh object instead of the one now tied to a
							// tile.
							if (inputLine.substring(0, 7).equals("</item>")) {
								AddProdItem(MyProditem);
								ProdDetail MyProd = new ProdDetail();
								MyProditem = MyProd.new Proditem();
							}
						}
					}
					break;
				}

				// Returning false lets Handler fall through to its own handleMessage, which does
				// nothing by default.
				return false;
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press acts; later ones are ignored, and false is always returned.
		if (!isClosing) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				isClosing = true;
				finish();
				System.gc();
				break;
			}
		}
		return false;
	}

	/**
	 * Resets the shared list before downloading, so tile positions, which are derived from its
	 * size, start again from zero. The network read runs off the main thread.
	 */
	public void GetProductList() {
		GlobalClass.MyProdList = new ArrayList<FloProdItem>();
		new Thread(new Runnable() {

			public void run() {
				LoadXML("http://catalog.copter.example:8082/xmlproductlist.php?uid=1&t="
						+ 4);
			}
		}).start();
	}

	/**
	 * Runs on the worker thread. It creates the first empty item, then posts each unparsed
	 * response line to mHandler in read order. Any exception, such as a network failure, is
	 * printed and stops the read, and tiles already posted stay on screen.
	 */
	public void LoadXML(String xmlurl) {

		URL hhzurl;
		try {
			hhzurl = new URL(xmlurl);

			HttpURLConnection urlConn;
			urlConn = (HttpURLConnection) hhzurl.openConnection();

			// 取得inputstream,并将流中的信息写入bufferedreader

			InputStreamReader in = new InputStreamReader(
					urlConn.getInputStream());
			BufferedReader buffer;
			buffer = new BufferedReader(in);
			String inputLine = null;
			ProdDetail MyProd = new ProdDetail();
			MyProditem = MyProd.new Proditem();

			while (((inputLine = buffer.readLine()) != null)) {
				// Obtaining with mHandler sets the message target, so sendToTarget delivers it
				// there. Each line gets its own Bundle.
				Message msg = Message.obtain(mHandler);
				Bundle bundle = new Bundle();
				bundle.putString("inputLine", inputLine);
				msg.setData(bundle);
				msg.what = ADD_PROD_ITEM;
				msg.sendToTarget();
			}

			in.close();
			urlConn.disconnect();

		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	/**
	 * Places one tile in a two-row grid that fills column by column. The list size before this
	 * tile is added serves as the tile's index.
	 */
	void AddProdItem(ProdDetail.Proditem Proditem1) {

		Log.d("test",Proditem1.toString());

		FloProdItem tmpProdItem = new FloProdItem(this,
				GlobalClass.MyProdList.size());


		tmpProdItem.setProductModel(Proditem1);

		// ProductPictureUrl is appended as a path to the catalog host.
		tmpProdItem.setProdImageUrl("http://catalog.copter.example:8082"
				+ Proditem1.ProductPictureUrl);

		int ItemWidth = GlobalClass.addRateX(tmpProdItem.getBackground()
				.getIntrinsicWidth());

		int ItemHeight = GlobalClass.addRateY(tmpProdItem.getBackground()
				.getIntrinsicHeight());

		int PadWidth = GlobalClass.addRateX(0);
		int PadHeight = GlobalClass.addRateY(20);

		// Index n goes to column n/2 and row n%2. For example, the sixth tile (n=5) lands in
		// column 2, row 1, with x = 2×(width+pad) and y = height + 20 scaled px.
		int ProdItemX = GlobalClass.MyProdList.size() / 2
				* (ItemWidth + PadWidth);
		int ProdItemY = GlobalClass.MyProdList.size() % 2
				* (ItemHeight + PadHeight);

		floP = FloProductList.getLayoutParams();
		// The container only grows, out to the new tile's right or bottom edge, so the scroll
		// range keeps covering every tile.
		if (ProdItemX + ItemWidth > floP.width) {
			floP.width = ProdItemX + ItemWidth;
			FloProductList.setLayoutParams(floP);
		}
		if (ProdItemY + ItemHeight > floP.height) {
			floP.height = ProdItemY + ItemHeight;
			FloProductList.setLayoutParams(floP);
		}

		lp = new AbsoluteLayout.LayoutParams(ItemWidth, ItemHeight, ProdItemX,
				ProdItemY);
		FloProductList.addView(tmpProdItem, lp);

		Animation anim = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
		anim.setDuration(1000);

		tmpProdItem.startAnimation(anim);


		// Added last, so that size() still equals this tile's index during layout and in the
		// FloProdItem constructor.
		GlobalClass.MyProdList.add(tmpProdItem);
	}

	/**
	 * The gesture callbacks consume their events without acting on them.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
						   float velocityY) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
							float distanceY) {

		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// mainLayout, where this listener is registered, is not a Button, so its touches return
		// false. Only Button views are remembered in MyView and fed to the detector.
		if (v instanceof Button) {
			MyView = v;

			if (mGestureDetector != null) {
				return mGestureDetector.onTouchEvent(event);
			}
		}
		return false;
	}
}
