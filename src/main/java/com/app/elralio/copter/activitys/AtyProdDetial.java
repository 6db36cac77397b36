/*
 * Shows the detail screen for the product selected in GlobalClass.MyProdList: it builds an
 * absolute-positioned layout in code, starts a background thread that fetches the product's detail
 * document line by line, and fills the right-hand info panel and image galleries once the item
 * closes. The loader thread posts each line to mHandler, which runs disposeString on the main
 * thread to fill MyProdDetail; a closing item tag triggers RaiseEvent(0), and localHandler then
 * calls SetProdInfo. A one-second Timer counts idle seconds in iTimeout and raises event 2 every
 * fifth tick, which hides the thumbnail strip over a full-screen gallery; user interaction resets
 * the count. Back handling in onKeyDown first closes the full-screen gallery, then releases the
 * galleries and finishes.
 */
package com.app.elralio.copter.activitys;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.bean.ProdDetail;
import com.app.elralio.copter.utils.GlobalClass;
import com.app.elralio.copter.widget.DetailGallery;
import com.app.elralio.copter.widget.DialogLeaseProduct;
import com.app.elralio.copter.widget.ElralioGallery;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also registered as a touch listener for Mybutton, swapping its pressed and released images.
 */
public class AtyProdDetial extends BaseActivity implements OnTouchListener {
	/**
	 * Replaced with a new instance by LoadXML before any line is posted, then filled field by
	 * field on the main thread by disposeString; SetProdInfo reads it after the closing item tag.
	 */
	ProdDetail MyProdDetail;
	Handler mHandler;
	MyLoadInfoHandler localHandler;
	/**
	 * Set on the first key press and kept set while that press is handled, so repeated key downs
	 * during closing are swallowed; cleared only when the press does not end the activity.
	 */
	private boolean isClosing;
	/**
	 * iTimeout counts idle seconds from the Timer and is reset by gallery interaction; iPicIndex
	 * is the current slot in myPicture, wrapped by the previous and next buttons.
	 */
	protected int iTimeout,iPicIndex;
	private DetailGallery myDetailGalery;//放大查看图片和播放视频的类
	private ElralioGallery myGalleryPreview;//公用控件滑动条
	private ScrollView MyScrollView;//右侧滑动视图
	
	/**
	 * Only recycled in onKeyDown if something else assigned it.
	 */
	public Bitmap tmpBitmap;
	
	private AbsoluteLayout frameLayout;
	private AbsoluteLayout mainLayout;
	private AbsoluteLayout.LayoutParams absolp;
	private ViewGroup.LayoutParams lp;
	private Timer MyTimer;
	private TextView tvMyProductName;
	private SpannableString msp;
	private Button btnPreviewImage,btnNextImage,btnReturn;
	private DetailGallery myPicture;
	private Button Mybutton;
	/**
	 * Message code shared by LoadXML when posting a line and by mHandler's switch when reading it.
	 */
	public static final int LOAD_DETAIL_DONE = 1000;
	private LoadInfoThread tmpLoadThread;
	DialogLeaseProduct myLeaseProductDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Must run before setProductInfo starts the loader, because LoadXML posts to mHandler and
		// would fail on a null handler.
		initHandler();
		
		frameLayout = new AbsoluteLayout(this);
		lp = new ViewGroup.LayoutParams(GlobalClass.width,GlobalClass.height);
		frameLayout.setLayoutParams(lp);
		setContentView(frameLayout,lp);
		
		mainLayout = new AbsoluteLayout(this);
		// The main area's height is the screen height minus the scaled app bar image height,
		// leaving a strip at the bottom for the bar.
		frameLayout.addView(
				mainLayout,
				frameLayout.getLayoutParams().width,
				GlobalClass.height-GlobalClass.addRateY(BitmapFactory.decodeResource(getResources(), R.mipmap.img_bar).getHeight())
				);
		ImageView vAppBar = GlobalClass.setImageView(R.mipmap.img_bar, ScaleType.FIT_XY, this);
		
		// The bar's top is set to mainLayout's height, so it sits directly under the main area at
		// the bottom of the frame.
		lp = new AbsoluteLayout.LayoutParams(
				frameLayout.getLayoutParams().width,
				GlobalClass.addRateY(BitmapFactory.decodeResource(getResources(), R.mipmap.img_bar).getHeight()),
				0,mainLayout.getLayoutParams().height
				);
		frameLayout.addView(vAppBar,lp);
		
		mainLayout.setBackgroundResource(R.mipmap.bg_p_sea);
		
		//***************************地球背景****************************
				//首先导入动画，定义一个控制动画变化速率的渲染器insA和动画view
				Animation anim = AnimationUtils.loadAnimation(this,R.anim.rotate);
				// A linear interpolator keeps the rotation at a constant rate instead of easing in
				// and out at each cycle.
				LinearInterpolator insA = new LinearInterpolator();
				//将渲染器绑定到动画上
				anim.setInterpolator(insA);
				//获取动画视图
				ImageView imgRotate=GlobalClass.setImageView(R.mipmap.img_earth, ScaleType.CENTER_CROP, true, this);
				//设置图片显示倍率并添加至主view
				absolp=new AbsoluteLayout.LayoutParams(//宽
						(GlobalClass.addRateX(imgRotate.getBackground().getIntrinsicWidth())),
						(GlobalClass.addRateY(imgRotate.getBackground().getIntrinsicHeight())),
						//距左
						GlobalClass.addRateX(-imgRotate.getBackground().getIntrinsicWidth()/2+100),
						//距上
						GlobalClass.addRateY(200)
						);
				imgRotate.setAnimation(anim);
				mainLayout.addView(imgRotate, absolp);
		//***************************地球背景****************************
				
		/** 播放头的缩略图 **/
		myPicture = new DetailGallery(this,500,500,0,0);
		myPicture.setReloadImage(false);
		myPicture.setTextVisibility(View.INVISIBLE);
		absolp=new AbsoluteLayout.LayoutParams(//宽
				(GlobalClass.addRateX(500)),
				(GlobalClass.addRateY(500)),
				//距左
				GlobalClass.addRateX(50),
				//距上
				GlobalClass.addRateY(30)
				);
		mainLayout.addView(myPicture, absolp);
		
		Button btnLease = new Button(this);
		btnLease.setBackgroundResource(R.mipmap.btn_lease);
		absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(btnLease.getBackground().getIntrinsicWidth()),GlobalClass.addRateY(btnLease.getBackground().getIntrinsicHeight()),GlobalClass.addRateX(640),GlobalClass.addRateY(460));
		mainLayout.addView(btnLease, absolp);
		btnLease.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Passes whatever MyProdDetail the loader has built so far to the dialog.
				myLeaseProductDialog = new DialogLeaseProduct(AtyProdDetial.this,R.style.dialog,MyProdDetail);
				myLeaseProductDialog.show();
			}
			
		});
		btnLease.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// MotionEvent and KeyEvent share the values 0 and 1 for ACTION_DOWN and ACTION_UP,
				// so these comparisons match touch presses and releases.
				if(event.getAction()==KeyEvent.ACTION_DOWN)
				{
					((Button)v).setBackgroundResource(R.mipmap.btn_leases);
				}
				else if(event.getAction()==KeyEvent.ACTION_UP)
				{
					((Button)v).setBackgroundResource(R.mipmap.btn_lease);
				}
				// Returning false leaves the event unconsumed, so the click listener still fires
				// after the image swap.
				return false;
			}
			
		});
		tvMyProductName = new TextView(this);
		// The title comes from the list entry chosen before this screen opened, not from the
		// loaded detail, so it shows before loading ends; currItemIndex must be a valid index.
		msp =new  SpannableString( GlobalClass.MyProdList.get(GlobalClass.currItemIndex).myProdItem.ProductModel );
		msp.setSpan(new AbsoluteSizeSpan(GlobalClass.addRateY(40)), 0, msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
		msp.setSpan(new ForegroundColorSpan(Color.argb(255, 255, 128, 0)), 0, msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvMyProductName.setGravity(Gravity.LEFT);
		tvMyProductName.setText(msp);
		absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(btnLease.getBackground().getIntrinsicWidth()),GlobalClass.addRateY(50),GlobalClass.addRateX(640),GlobalClass.addRateY(50));
		
		mainLayout.addView(tvMyProductName, absolp);
		
		TextView tvLine = new TextView(this);
		tvLine.setBackgroundColor(Color.argb(255, 128, 128, 128));
		// A one-pixel-high grey bar, as wide as the lease button image, used as a divider below
		// the title.
		absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(btnLease.getBackground().getIntrinsicWidth()),GlobalClass.addRateY(1),GlobalClass.addRateX(640),GlobalClass.addRateY(110));
		
		mainLayout.addView(tvLine, absolp);
		
		MyScrollView = new ScrollView(this);
		// The scroll view spans from y=addRateY(130) down to the screen height minus
		// addRateY(400); SetProdInfo later fills it.
		absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(btnLease.getBackground().getIntrinsicWidth()),GlobalClass.height-GlobalClass.addRateY(400),GlobalClass.addRateX(640),GlobalClass.addRateY(130));
		mainLayout.addView(MyScrollView, absolp);
		
		// Created here on the main thread, so its messages run there; it must exist before
		// setProductInfo and the Timer, both of which end in RaiseEvent.
		localHandler = new MyLoadInfoHandler();
		
		
		btnReturn = new Button(this);
		btnReturn.setBackgroundResource(R.mipmap.btn_return);
		// Placed at the frame's bottom-right corner with a 10-pixel margin on each side before
		// scaling.
		absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(btnReturn.getBackground().getMinimumWidth()),GlobalClass.addRateY(btnReturn.getBackground().getMinimumHeight()),frameLayout.getLayoutParams().width-GlobalClass.addRateX(btnReturn.getBackground().getMinimumWidth()+10),frameLayout.getLayoutParams().height-GlobalClass.addRateX(btnReturn.getBackground().getMinimumHeight()+10));
		frameLayout.addView(btnReturn, absolp);
		btnReturn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Synthesises a back key press so the button goes through the same
				// close-gallery-or-finish logic as the hardware key.
				KeyEvent MyKeyDown = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, MyKeyDown);
			}
		});
		
		btnPreviewImage = new Button(this);
		// Both arrow buttons stay hidden until SetProdInfo finds more than one picture URL.
		btnPreviewImage.setVisibility(View.INVISIBLE);
		btnPreviewImage.setBackgroundResource(R.mipmap.btn_left);
		btnPreviewImage.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Wraps around: with 3 pictures, pressing previous at index 0 jumps to index 2.
				if(iPicIndex==0)
				{
					iPicIndex = myPicture.getCount()-1;
				}else{
					iPicIndex--;
				}
				myPicture.flyToIndex(iPicIndex);
			}
			
		});
		btnPreviewImage.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN)
				{
					btnPreviewImage.setBackgroundResource(R.mipmap.btn_lefts);
				}
				else if(event.getAction()==KeyEvent.ACTION_UP)
				{
					btnPreviewImage.setBackgroundResource(R.mipmap.btn_left);
				}
				return false;
			}
			
		});
		absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(21),GlobalClass.addRateY(24),GlobalClass.addRateX(10),GlobalClass.addRateY(290));
		mainLayout.addView(btnPreviewImage, absolp);
		
		
		btnNextImage = new Button(this);
		btnNextImage.setVisibility(View.INVISIBLE);
		btnNextImage.setBackgroundResource(R.mipmap.btn_right);
		btnNextImage.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Wraps around: with 3 pictures, pressing next at index 2 returns to index 0.
				if(iPicIndex==myPicture.getCount()-1)
				{
					iPicIndex = 0;
				}else{
					iPicIndex++;
				}
				myPicture.flyToIndex(iPicIndex);
			}
			
		});
		btnNextImage.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==KeyEvent.ACTION_DOWN)
				{
					btnNextImage.setBackgroundResource(R.mipmap.btn_rights);
				}
				else if(event.getAction()==KeyEvent.ACTION_UP)
				{
					btnNextImage.setBackgroundResource(R.mipmap.btn_right);
				}
				return false;
			}
			
		});
		absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(21),GlobalClass.addRateY(24),GlobalClass.addRateX(570),GlobalClass.addRateY(290));
		mainLayout.addView(btnNextImage, absolp);		
		
		// Starts the network load; the info panel is built later, when the loaded item ends.
		setProductInfo();
		
		MyTimer = new Timer();
		// Runs on the Timer's own thread, so it only posts through RaiseEvent and never touches
		// views directly; after five idle ticks (about five seconds) event 2 is raised and the
		// count restarts from 0.
		MyTimer.schedule(new TimerTask(){

			@Override
			public void run() {
				iTimeout++;
				if(iTimeout==5)
				{
					iTimeout=0;
					RaiseEvent(2);
				}
			}
			
		}, 0, 1000);
	}

	
	private void initHandler(){
		// Created without an explicit Looper, so it binds to the creating thread's looper; called
		// from onCreate, that is the main thread, and disposeString therefore runs where
		// MyProdDetail is later read.
		mHandler = new Handler(new Callback(){

			@Override
			public boolean handleMessage(Message msg) {
				String tmpMsg;
				switch(msg.what){
				case LOAD_DETAIL_DONE:
					tmpMsg = msg.getData().getString("LOAD_DETAIL_DONE");
					// Each message carries exactly one line of the response, so lines are parsed
					// in the order the loader read them.
					disposeString(tmpMsg);
					break;
				default:
					break;
				}
				return false;
			}
			
		});
	}
	/**
	 * Divides the height by 250 and clamps to at least 1: 600 gives 2, while 200 gives 0 and is
	 * raised to 1.
	 */
	int computeSampleSize( int outHeight )
    {
        int tmpSampleSize;
        tmpSampleSize= outHeight/250;
        tmpSampleSize=tmpSampleSize<=0?1:tmpSampleSize;

        return tmpSampleSize;
    }
	
	 /**
	  * Copies the stream in 1024-byte chunks until read reports end of stream; on an IOException
	  * the bytes read so far are still returned.
	  */
	 public byte[] streamToBytes(InputStream is) {  
		  ByteArrayOutputStream os = new ByteArrayOutputStream(1024);  
		  byte[] buffer = new byte[1024];  
		  int len;  
		  try {
			while ((len = is.read(buffer)) >= 0) {  
			    os.write(buffer, 0, len);  
			  }
		} catch (IOException e) {
			e.printStackTrace();
		}  
		  return os.toByteArray();  
	 }
	 
	 /**
	  * Runs on LoadInfoThread; any exception, such as a failed connection, is printed and stops
	  * the load, so no closing item tag arrives and SetProdInfo is not called.
	  */
	 public void LoadXML(String xmlurl) 
	 {
		Log.d("url", xmlurl);
		try {
			// 构造一个url对象
			URL hhzurl = new URL(xmlurl);

			// 使用HttpURLConnection打开连接
			HttpURLConnection urlConn = (HttpURLConnection) hhzurl
					.openConnection();

			// 因为这个是get请求，可以不用设置请求方式

			// 得到读取的内容(流)
			InputStreamReader in = new InputStreamReader(
					urlConn.getInputStream());

			// 为输出创建BufferedReader
			BufferedReader buffer = new BufferedReader(in);

			MyProdDetail = new ProdDetail();
			// 逐行交给主线程处理
			String inputLine = null;
			while ((inputLine = buffer.readLine()) != null) {
				Log.d("inputLine", inputLine);
				// Message.obtain(mHandler) sets the target, so sendToTarget queues it on the main
				// thread; messages sent from this one thread are handled in order.
				Message msg = Message.obtain(mHandler);
				msg.what = LOAD_DETAIL_DONE;
				Bundle data = new Bundle();
				data.putString("LOAD_DETAIL_DONE", inputLine);
				msg.setData(data);
				msg.sendToTarget();
			}

			in.close();
			urlConn.disconnect();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	 
	 /**
	  * Matches one trimmed line against known opening tags and stores the text between them; only
	  * lines that open and close a tag on the same line are captured. Example: "
	  * <model>X1</model>" trims to "<model>X1</model>" and sets ProductModel to "X1".
	  */
	 private void disposeString(String inputLine)
     {
         String tmpString;
         tmpString=inputLine.trim();
         // Lines of at least 10 characters are field lines, which also keeps the substring calls
         // below in range; shorter lines can only be the closing item tag.
         if (tmpString.length()>=10)
         {
             if (tmpString.substring(0,4).equals("<id>"))
             {
                 String tmpStr = tmpString.replace("<id>","").replace("</id>","");
                 MyProdDetail.ProductID = tmpStr;

                 return;
             }
             if (tmpString.substring(0, 7).equals("<model>"))
             {
            	 String tmpStr = tmpString.replace("<model>", "").replace("</model>", "");
                 MyProdDetail.ProductModel = tmpStr;
                 return;
             }
             if (tmpString.substring(0, 9).equals("<picture>"))
             {
            	 String tmpStr = tmpString.replace("<picture>", "").replace("</picture>", "");
                 MyProdDetail.ProductPictureUrl = tmpStr;
                 return;
             }
             // For example "<canshu>A|1|B|2</canshu>" stores "A|1|B|2", which SetProdInfo splits
             // into the parameter table.
             if (tmpString.substring(0, 8).equals("<canshu>"))
             {
            	 String tmpStr = tmpString.replace("<canshu>", "").replace("</canshu>", "");
                 MyProdDetail.ProductCanshu = tmpStr;
                 return;
             }
             if (tmpString.startsWith("<resources>"))
             {
            	 String tmpStr = tmpString.replace("<resources>", "").replace("</resources>", "");
                 MyProdDetail.ProductResource = tmpStr;
                 return;
             }
             if (tmpString.startsWith("<introduction>"))
             {
            	 // The token !br inside the text is turned into a line break.
            	 String tmpStr = tmpString.replace("<introduction>", "").replace("</introduction>","").replace("!br", "\r\n");
                 MyProdDetail.ProductIntroduction = tmpStr;
                 return;
             }
             
         }
         else
         {
             if (tmpString.length()>=7)
             {
                 if (tmpString.substring(0, 7).equals("</item>"))
                 {
                     // The closing item tag marks the end of the product's fields, so the info
                     // panel is built now.
                     RaiseEvent(0);
                     return;
                 }
             }
         }
     }
	 
	 /**
	  * Posts arg1 through localHandler so callers on any thread reach MyLoadInfoHandler on the
	  * main thread; 0 means the detail is loaded, 2 means the idle timeout has elapsed.
	  */
	 void RaiseEvent(int arg1)
     {
         Message tmpMsg;
         tmpMsg = localHandler.obtainMessage();
         tmpMsg.arg1 = arg1;
         localHandler.sendMessage(tmpMsg);
         return;
     }
	 
	 /**
	  * Carries the detail URL into LoadXML so the download runs off the main thread.
	  */
	 public class LoadInfoThread extends Thread {
		String myUrl;

		public LoadInfoThread(String sUrl) {
			myUrl = sUrl;
		}

		@Override
		public void run() {
			LoadXML(myUrl);
		}
	}
	 
	 class MyLoadInfoHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.arg1) {
				case 0://显示产品信息
					SetProdInfo();
					break;
				case 2:
					// Both galleries are created only when SetProdInfo parses the resource list,
					// so the idle event is ignored until then.
					if(myDetailGalery!=null&&myGalleryPreview!=null){
					if(myDetailGalery.getVisibility()==View.VISIBLE)
					{
						if(myGalleryPreview.getVisibility()!=View.GONE)
						{
							myGalleryPreview.setVisibility(View.GONE);
							btnReturn.setVisibility(View.GONE);
							myDetailGalery.setTextVisibility(View.GONE);
							// Fades the strip out over 200 ms; it is already GONE, so the
							// animation only softens its disappearance.
							AlphaAnimation Myanimation = new AlphaAnimation( (float)1.0,(float)0);
							Myanimation.setDuration(200);
							myGalleryPreview.startAnimation(Myanimation);
						}
					}}
					break;
				}
			}

	 }
	 
	 /**
	  * Builds the right-hand panel inside MyScrollView from MyProdDetail, then fills the picture
	  * view and, from the resource list, creates the full-screen gallery and thumbnail strip and
	  * wires their callbacks together.
	  */
	 void SetProdInfo()
	 {
		 LinearLayout layoutDetailRight = new LinearLayout(this);
		 // An orientation of 1 is vertical, so headings, text and the parameter table stack top to
		 // bottom.
		 layoutDetailRight.setOrientation(1);
		 
		 MyScrollView.addView(layoutDetailRight,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		 TextView txtInfo = new TextView(this);
		 SpannableString msp =new  SpannableString("产品资料" );
		 int addRateX = GlobalClass.addRateX(20);
			msp.setSpan(new AbsoluteSizeSpan(addRateX), 0,
					msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
		 int argb = Color.argb(255, 90, 90, 90);
		 msp.setSpan(new ForegroundColorSpan(argb), 0,
					msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			msp.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
					msp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtInfo.setText(msp);
			layoutDetailRight.addView(txtInfo,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		 TextView productInfo = new TextView(this);
		 // An empty introduction shows the placeholder text instead of a blank area.
		 SpannableString msp1 =new  SpannableString(MyProdDetail.ProductIntroduction.equals("")?"暂无!":MyProdDetail.ProductIntroduction );
		 int addRateX1 = GlobalClass.addRateX(20);
			msp1.setSpan(new AbsoluteSizeSpan(addRateX1), 0,
					msp1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
		 int argb1 = Color.argb(255, 90, 90, 90);
		 msp1.setSpan(new ForegroundColorSpan(argb1), 0,
					msp1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			msp1.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
					msp1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			productInfo.setText(msp1);
			productInfo.setPadding(0, GlobalClass.addRateY(6), 0, 0);
			layoutDetailRight.addView(productInfo,GlobalClass.addRateX(MyScrollView.getLayoutParams().width-10),ViewGroup.LayoutParams.WRAP_CONTENT);
		 TextView txtParam = new TextView(this);
		 SpannableString msp2 =new  SpannableString("产品参数" );
		 int addRateX2 = GlobalClass.addRateX(20);
			msp2.setSpan(new AbsoluteSizeSpan(addRateX2), 0,
					msp2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
		 int argb2 = Color.argb(255, 90, 90, 90);
		 msp2.setSpan(new ForegroundColorSpan(argb2), 0,
					msp2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			msp2.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
					msp2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			txtParam.setText(msp2);
			txtParam.setPadding(0, GlobalClass.addRateY(20), 0, GlobalClass.addRateY(6));
			layoutDetailRight.addView(txtParam,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

			//产品参数表
			LinearLayout layoutProductCanshu=new LinearLayout(this);
			layoutProductCanshu.setOrientation(LinearLayout.HORIZONTAL);
			layoutDetailRight.addView(layoutProductCanshu);
			
			TextView leftNameView=GlobalClass.getTextView("", GlobalClass.addRateY(20), Color.argb(255, 90, 90, 90), Gravity.LEFT, AtyProdDetial.this);
			TextView rightNameView=GlobalClass.getTextView("", GlobalClass.addRateY(20), Color.argb(255, 90, 90, 90), Gravity.LEFT, AtyProdDetial.this);
			TextView leftTextView=GlobalClass.getTextView("", GlobalClass.addRateY(20), Color.argb(255, 90, 90, 90), Gravity.LEFT, AtyProdDetial.this);
			TextView rightTextView=GlobalClass.getTextView("", GlobalClass.addRateY(20), Color.argb(255, 90, 90, 90), Gravity.LEFT, AtyProdDetial.this);
			
			// Columns are sized 1/6, 2/6, 1/6 and 2/6 of the scroll view width, so each name
			// column is half as wide as its value column.
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(MyScrollView.getLayoutParams().width/6, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(MyScrollView.getLayoutParams().width/6*2, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			
			layoutProductCanshu.addView(leftNameView, lp1);
			layoutProductCanshu.addView(leftTextView, lp2);
			
			layoutProductCanshu.addView(rightNameView, lp1);
			layoutProductCanshu.addView(rightTextView, lp2);
			// The parameter string is '|'-separated and read four fields at a time: name, value
			// for the left column, then name, value for the right column. With 6 fields, the
			// second row fills only the left column, because i+3 < length is checked before the
			// right pair is used. Fewer than 2 fields shows the placeholder instead.
			String[] strParams=MyProdDetail.ProductCanshu.split("\\|");
			/** 产品参数处理 并显示到界面上 **/
			if(strParams.length>=2){
			for(int i=0;i+1<strParams.length;i+=4)
			{
				// Each column is one TextView whose text grows by one newline-terminated entry per
				// row, so rows line up as long as entries do not wrap.
				String str = leftNameView.getText()+strParams[i]+"\n";
				SpannableString msp4 =new  SpannableString(str);
				int addRateX4 = GlobalClass.addRateX(20);
				msp4.setSpan(new AbsoluteSizeSpan(addRateX4), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
				int argb4 = Color.argb(255, 90, 90, 90);
				msp4.setSpan(new ForegroundColorSpan(argb4), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				msp4.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				leftNameView.setText(msp4);
				
				str = leftTextView.getText()+strParams[i+1]+"\n";
				msp4 =new  SpannableString(str);
				addRateX4 = GlobalClass.addRateX(20);
				msp4.setSpan(new AbsoluteSizeSpan(addRateX4), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
				argb4 = Color.argb(255, 90, 90, 90);
				msp4.setSpan(new ForegroundColorSpan(argb4), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				msp4.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				leftTextView.setText(msp4);
				
				if(i+3<strParams.length)
				{
					str = rightNameView.getText()+strParams[i+2]+"\n";
					msp4 =new  SpannableString(str);
					addRateX4 = GlobalClass.addRateX(20);
					msp4.setSpan(new AbsoluteSizeSpan(addRateX4), 0,
							msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
					argb4 = Color.argb(255, 90, 90, 90);
					msp4.setSpan(new ForegroundColorSpan(argb4), 0,
							msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					msp4.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
							msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					rightNameView.setText(msp4);
					
					str = rightTextView.getText()+strParams[i+3]+"\n";
					msp4 =new  SpannableString(str);
					addRateX4 = GlobalClass.addRateX(20);
					msp4.setSpan(new AbsoluteSizeSpan(addRateX4), 0,
							msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
					argb4 = Color.argb(255, 90, 90, 90);
					msp4.setSpan(new ForegroundColorSpan(argb4), 0,
							msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					msp4.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
							msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					rightTextView.setText(msp4);
				}
			}
			}else{
				SpannableString msp4 =new  SpannableString("暂无!");
				int addRateX4 = GlobalClass.addRateX(20);
				msp4.setSpan(new AbsoluteSizeSpan(addRateX4), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置文字大小的绝对值，单位是像素
				int argb4 = Color.argb(255, 90, 90, 90);
				msp4.setSpan(new ForegroundColorSpan(argb4), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				msp4.setSpan(new StyleSpan(android.graphics.Typeface.NORMAL), 0,
						msp4.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				leftNameView.setText(msp4);
			}
			
			//产品图片及其他多媒体资料
			strParams=MyProdDetail.ProductPictureUrl.split("\\|");
			if(strParams.length>1)
			{
				btnPreviewImage.setVisibility(View.VISIBLE);
				btnNextImage.setVisibility(View.VISIBLE);
			}
			for(int i=0;i<strParams.length;i++)
			{
				myPicture.AddImageURL("http://prod-server.example:8082"+strParams[i]);
			}
			
			try
			{
				// The resource string has two '#'-separated parts: the first feeds the thumbnail
				// strip and video sources, the second the full-screen gallery images. With no '#',
				// reading the second part throws and the catch below leaves both galleries
				// unbuilt.
				strParams=MyProdDetail.ProductResource.split("\\#");
				if(strParams.length>0)
				{
					//Picture-Video
					String[] strPicture = strParams[0].split("\\|");
					//Picture-Video's thumb
					String[] strPreview = strParams[1].split("\\|");
					int viewWidth = GlobalClass.width;
					int inWidth = GlobalClass.height;
					// Integer division happens before the float add, so this is 6 plus one per ten
					// items: 5 items give 6, 25 items give 2+6.999999, cast down to 8.
					int preWidth = (int)(strPicture.length/10+6.999999f);
					//Detail Picture
					myDetailGalery = new DetailGallery(this,viewWidth,inWidth,0,preWidth);
					
					// Starts hidden over the whole frame and appears with a zoom animation when a
					// strip item is tapped.
					myDetailGalery.setVisibility(View.GONE);
					myDetailGalery.setBackgroundColor(Color.argb(255, 0, 0, 0));
					
					frameLayout.addView(myDetailGalery);
					
					//Custom Gallery View
					myGalleryPreview = new ElralioGallery(this,mainLayout.getLayoutParams().width,GlobalClass.addRateY(126));
					// The strip is placed at y=addRateY(529), addRateY(126) high and as wide as
					// the main area, over the lower part of the screen.
					AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(mainLayout.getLayoutParams().width,GlobalClass.addRateY(126),0,GlobalClass.addRateY(529));
					//Global Color
					myGalleryPreview.setBackgroundColor(Color.argb(100, 0, 0, 0));
					//CallBack
					myGalleryPreview.setOnElralioGalleryListener(new ElralioGallery.ElralioGalleryListener(){

						@Override
						public void elralioGalleryCallback(int imgIndex) {
							// Only the first tap plays the enter animation; later taps just move
							// the open gallery to the chosen item.
							if(myDetailGalery.getVisibility()!=View.VISIBLE)
							{
								myDetailGalery.setVisibility(View.VISIBLE);
								Animation animation = AnimationUtils.loadAnimation(AtyProdDetial.this, R.anim.zoom_enter);
								myDetailGalery.startAnimation(animation);
							}
							myDetailGalery.flyToIndex(imgIndex);
						}
						
					});
					myGalleryPreview.setOnElralioScrollDragListener(new ElralioGallery.ElralioScrollDragListener(){

						@Override
						public void ehangeScrollDragCallback(MotionEvent ev) {
							// Dragging the strip counts as activity, so the idle count restarts
							// and the strip is not hidden mid-drag.
							iTimeout = 0;
						}
						
					});
					myDetailGalery.setOnMainTouchListener(new DetailGallery.TouchEventListener(){

						@Override
						public void MainTouchDown() {
							iTimeout = 0;
							// Touching the full-screen gallery brings back the strip, return
							// button and caption hidden by the idle event, with a 200 ms fade-in.
							if(myGalleryPreview.getVisibility()!=View.VISIBLE)
							{
								myGalleryPreview.setVisibility(View.VISIBLE);
								btnReturn.setVisibility(View.VISIBLE);
								myDetailGalery.setTextVisibility(View.VISIBLE);
								AlphaAnimation Myanimation = new AlphaAnimation( 0,(float)1.0);
								Myanimation.setDuration(200);
								myGalleryPreview.startAnimation(Myanimation);
							}
						}
						
					});
					myDetailGalery.setOnIndexChangeListener(new DetailGallery.ElralioIndexChangeListener(){

						@Override
						public void ehangeIndexChangeCallback(int index) {
							// Keeps the strip's highlighted item in step with the picture shown
							// full screen.
							myGalleryPreview.setFocusItem(index);
							iTimeout = 0;
						}
						
					});
					
					frameLayout.addView(myGalleryPreview,lp);
					
					

					// Removing and re-adding the return button puts it after the galleries in the
					// frame's child order, so it is drawn on top of them.
					frameLayout.removeView(btnReturn);
					absolp=new AbsoluteLayout.LayoutParams(GlobalClass.addRateX(btnReturn.getBackground().getMinimumWidth()),GlobalClass.addRateY(btnReturn.getBackground().getMinimumHeight()),frameLayout.getLayoutParams().width-GlobalClass.addRateX(btnReturn.getBackground().getMinimumWidth()+10),frameLayout.getLayoutParams().height-GlobalClass.addRateX(btnReturn.getBackground().getMinimumHeight()+10));
					frameLayout.addView(btnReturn, absolp);
					
					// Each entry starts with a type digit, 0 for an image and 1 for a video,
					// followed by its path; entries with another digit are skipped. Entry i here
					// is paired with entry i of the second part.
					for(int i=0;i<strPicture.length;i++)
					{
						if(strPicture[i].substring(0,1).equals("0"))
						{
							myGalleryPreview.addImage("http://prod-server.example:8082"+strPicture[i].substring(1));
							myDetailGalery.AddImageURL("http://prod-server.example:8082"+strPreview[i].substring(1));
						}
						if(strPicture[i].substring(0,1).equals("1"))
						{
							myGalleryPreview.addVideo("http://prod-server.example:8082"+strPicture[i].substring(1));
							myDetailGalery.AddVideoFile("http://prod-server.example:8082"+strPreview[i].substring(1),"http://prod-server.example:8082"+strPicture[i].substring(1));
						}
					}
					
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
	 }
	 
	 /**
	  * Handles both the hardware back key and the synthesised one from the return button.
	  */
	 @Override 
	    public boolean onKeyDown(int keyCode, KeyEvent event) { 
	        if(!isClosing)
	    	{
	    		isClosing = true;
	    	}
	    	else
	    	{	
	    		return true;
	    	}
	      if (keyCode == KeyEvent.KEYCODE_BACK){
	    	  //清理各个资源
	    	  if(myDetailGalery!=null)
	    	  { 
	    		  // While the full-screen gallery is open, back closes only the gallery: it stops
	    		  // playback, animates it out, restores the strip and return button, and clears
	    		  // isClosing so the next press is handled.
	    		  if(myDetailGalery.getVisibility()==View.VISIBLE)
	    		  {
	    			  myDetailGalery.stopMediaplay();
	    			  myDetailGalery.setVisibility(View.INVISIBLE);
	    			  Animation animation = AnimationUtils.loadAnimation(AtyProdDetial.this, R.anim.zoom_exit);
					  myDetailGalery.startAnimation(animation);
					  myGalleryPreview.setVisibility(View.VISIBLE);
	      			  btnReturn.setVisibility(View.VISIBLE);
	    			  isClosing = false;
	    			  return true;
	    		  }
	    		  else
	    		  {
	    			  // Releases both galleries before the activity finishes.
	    			  myDetailGalery.close();
		    		  myGalleryPreview.close();
	    		  }
	    	  } 
	    	  if(tmpBitmap!=null)
	    	  {
	    		  if(!tmpBitmap.isRecycled())
	    		  {
	    			  tmpBitmap.recycle();
	    		  }
	    	  }  
	        finish(); 
	        System.gc();
	            // isClosing stays set here, so further key presses are swallowed while the
	            // activity finishes.
	            return true; 
	      } 
	        else
	        {
	        	// Other keys clear the flag and return false so default key handling still
	        	// applies.
	        	isClosing = false;
	        	return false;
	        } 
	    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// Stops the idle Timer so it no longer posts timeout events after the activity is
		// destroyed.
		MyTimer.cancel();
	}

	/**
	 * Builds the detail request from the selected list item's model ID and loads it on a new
	 * LoadInfoThread; results arrive through mHandler.
	 */
	void setProductInfo()
	{
		//获取产品详情的ID值
		String sUrl = "http://prod-server.example:8082/xmlproductdetail.php?uid="+"1"+"&m="+GlobalClass.MyProdList.get(GlobalClass.currItemIndex).myProdItem.ProductModelID;
		tmpLoadThread = new LoadInfoThread(sUrl);
		tmpLoadThread.start();
		//获取产品信息 加载到界面中
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction())
		{
		case KeyEvent.ACTION_DOWN:
			Mybutton.setBackgroundResource(R.mipmap.btn_feases);
			break;
		case KeyEvent.ACTION_UP:
			Mybutton.setBackgroundResource(R.mipmap.btn_fease);
			break;
		}
		// Returning true consumes every touch on the view, so no click or other listener sees it.
		return true;
	}


}
