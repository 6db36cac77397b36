/*
 * Builds one product tile for the catalog page on an absolute layout: a background, a hot or new
 * badge, a product image with a loading spinner, three styled text lines and a lease button. The
 * constructor must run first, then setProductModel, then setProdImageUrl, because the image setup
 * reads the product's hot flag and the text layout reads the background size. setProdImageUrl
 * starts a LoadImageThread. That thread takes the image from a file cache under
 * /sdcard/Lingo/Images or downloads it, decodes a scaled bitmap into tmpBitmap, and posts a
 * message so MyLoadImageHandler shows it on the UI thread. onTouch enlarges the pressed image or
 * button and, on release, opens the detail page or the lease dialog.
 */
package com.app.elralio.copter.widget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.AtyCatalogPage;
import com.app.elralio.copter.activitys.AtyProdDetial;
import com.app.elralio.copter.bean.ProdDetail;
import com.app.elralio.copter.utils.GlobalClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("deprecation")
public class FloProdItem extends AbsoluteLayout implements View.OnTouchListener{
	private ProgressBar myProgressBar;
	public ProdDetail.Proditem myProdItem;
	/**
	 * Tags set on the image view and the lease button, so the shared onTouch can tell which one
	 * was pressed.
	 */
	enum ButtonValue{btnLease,btnLogo};
	int myIndex;
	private String MyProdImageUrl;
	/**
	 * Written by the loader thread and read by the handler on the UI thread; close recycles it.
	 */
	public Bitmap tmpBitmap;	
	private SpannableString msp;
	TextView tvMyCapacity;
	TextView tvMyProductName;
	private AtyCatalogPage aMyActivity;
	private ImageView myPicture;
	private AbsoluteLayout.LayoutParams lp; 	
	private LoadImageThread myLoadImageThread;
	private Button Mybutton;
	private TextView MyTempTextView;
	/**
	 * Static, so every tile shares it and it holds whichever dialog was created last.
	 */
	static DialogLeaseProduct myLeaseProductDialog;	
	
	/**
	 * Created in setProdImageUrl before the thread starts, so RaiseEvent finds it set once loading
	 * begins.
	 */
	MyLoadImageHandler localHandler;
	
	
	/**
	 * Handler() binds to the Looper of the thread that creates it, so handleMessage runs on the
	 * thread that called setProdImageUrl, which must be the UI thread because it touches views.
	 */
	class 	MyLoadImageHandler extends Handler{
		@Override
		public void handleMessage(Message msg){
			// myPicture holds the last view assigned in setProdImageUrl, the product image view,
			// not a badge; the progress bar is hidden only here.
			if(myPicture!=null){
				myProgressBar.setVisibility(View.GONE);
				myPicture.setImageBitmap(tmpBitmap);
			}	
		}	
	};
	
	void 	RaiseEvent(){
		// The message carries no data; the handler reads tmpBitmap directly.
		Message tmpMsg=localHandler.obtainMessage();
		localHandler.sendMessage(tmpMsg);		
	}
	/**
	 * Integer division by 250 gives the decode step: 1000 px high gives 4, 600 gives 2, and
	 * anything under 250, or a negative height from a failed bounds decode, gives 1.
	 */
	int computeSampleSize(int outHeight) {

		int be = outHeight / 250;// 按高度 250 计算缩小比例
		if (be <= 0)
			be = 1;
		return be;
	}
	/**
	 * Reads until read() returns -1. An IOException is passed on, so partial bytes are never
	 * used or cached.
	 */
	public byte[] streamToBytes(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) >= 0) {
            os.write(buffer, 0, len);
        }
        return os.toByteArray();
    }
	
	
	
	 public class LoadImageThread extends Thread {
		 String myUrl;
		 public LoadImageThread(String sUrl){
			 this.myUrl=sUrl;
		 }

		 public void run() { 
			 try {
					//先判断 是否有本文件
					File myfile=new File("/sdcard/Lingo/Images",
							myUrl.replaceAll("[^\\w.-]", "_"));
					//存在 根据URL名称作为保存的文件名
					if(myfile.exists()){
						//读出来
						FileInputStream is = new FileInputStream(myfile);
						// A cache hit skips the network and goes through the same two-pass decode
						// as a download.
						byte[] buf = streamToBytes(is);
						//继续按图片处理方法生成 tmpBitmap
						//在读取bitmap前，先获取它的大小，根据图片的大小来估算要放在内存是多少。 缩放系数
						BitmapFactory.Options opt = new BitmapFactory.Options();
						// The first pass only fills outWidth and outHeight and returns no pixels,
						// so tmpBitmap is null until the second decode.
						opt.inJustDecodeBounds = true;
						tmpBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length,opt);
						//缩小比例计算
						opt.inSampleSize = computeSampleSize(opt.outHeight);
						// 这里一定要将其设置回false，因为之前我们将其设置成了true
						opt.inPreferredConfig = Config.RGB_565;
						opt.inJustDecodeBounds = false;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						//重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
						tmpBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length,opt);						
						//改由 Thread 信号 调用 主线程
						RaiseEvent();
						is.close();						
					}
					else{
						//判断路径是否存在，没有要创建一下
						File mydir=new File("/sdcard/Lingo/Images");
						// mkdirs also creates missing parent folders; its result is not checked,
						// so a failed create shows up as an IOException when the cache file is
						// opened.
						if(!mydir.exists()) mydir.mkdirs();
		                URL url = new URL(myUrl); 
			            HttpURLConnection con = (HttpURLConnection) url.openConnection();  
			            con.setDoInput(true);  
			            con.connect();                   
			            InputStream inputStream = con.getInputStream();  
			            // The whole response is buffered in memory so the same bytes can be
			            // decoded twice and then written to the cache.
			            byte[] buf = streamToBytes(inputStream);  
			            //继续按图片处理方法生成 tmpBitmap
						//在读取bitmap前，先获取它的大小，根据图片的大小来估算要放在内存是多少。 缩放系数
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						tmpBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length,opt);
						//缩小比例计算
						opt.inSampleSize = computeSampleSize(opt.outHeight);
						// 这里一定要将其设置回false，因为之前我们将其设置成了true
						opt.inPreferredConfig = Config.RGB_565;
						opt.inJustDecodeBounds = false;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						//重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
						tmpBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length,opt);
						//改由 Thread 信号 调用 主线程
						RaiseEvent();
						inputStream.close();
			            // The bytes are written to the cache only after the image has been posted,
			            // in a file named after the whole URL.
			            con.disconnect();  
			            //保存图片
			            FileOutputStream fos=new FileOutputStream(myfile);		           
			            fos.write(buf);
			            fos.flush();
			            fos.close();
					}
					// Requests a collection after each load, whichever path ran.
					System.gc();			          
	        } catch (MalformedURLException e) {  
	            // On either exception RaiseEvent is not reached, so the spinner keeps showing and
	            // nothing is retried.
	            e.printStackTrace();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }              
	  }
  
	
	}
	public void  setProdImageUrl(String URL){
		this.MyProdImageUrl=URL;
		
		//如果是 1 热卖 2 新品
		//图片放在左上脚
		//Z-order 在 背景和 logo之间
		//放缩 1.5 倍
		final float ZoomValue=1.5f;
		
		// ProductHot is compared as text: 1 adds the hot badge, 2 the new badge, and any other
		// value adds none; myProdItem must already be set by setProductModel.
		if(myProdItem.ProductHot.equals("1")){
			//热卖
			myPicture = new ImageView(aMyActivity); 
			myPicture.setImageResource(R.mipmap.img_hot);
			// The badge keeps its aspect ratio at 1.5 times its intrinsic size, so a 40 by 20
			// drawable becomes 60 by 30 before addRateX and addRateY.
			lp= new AbsoluteLayout.LayoutParams(									
					GlobalClass.addRateX((int) (myPicture.getDrawable().getIntrinsicWidth()*ZoomValue)),
					GlobalClass.addRateY((int) (myPicture.getDrawable().getIntrinsicHeight()*ZoomValue)),
					GlobalClass.addRateX(20),GlobalClass.addRateY(15));
			addView(myPicture,lp);
		}else if(myProdItem.ProductHot.equals("2")){
			//新品
			myPicture = new ImageView(aMyActivity); 
			myPicture.setImageResource(R.mipmap.img_new);
			lp= new AbsoluteLayout.LayoutParams(	
					GlobalClass.addRateX((int) (myPicture.getDrawable().getIntrinsicWidth()*ZoomValue)),
					GlobalClass.addRateY((int) (myPicture.getDrawable().getIntrinsicHeight()*ZoomValue)),
					GlobalClass.addRateX(20),GlobalClass.addRateY(15));
			addView(myPicture,lp);
		}
		//Logo			
		myPicture = new ImageView(aMyActivity); 
		// Reassigning myPicture makes this image view, not the badge, the target of the handler
		// and of onTouch's btnLogo case.
		myPicture.setTag(ButtonValue.btnLogo);
		myPicture.setOnTouchListener(this);
		//锁定位置及大小
		lp= new AbsoluteLayout.LayoutParams(														
				GlobalClass.addRateX(250),
				GlobalClass.addRateY(250),
				GlobalClass.addRateX(10),GlobalClass.addRateY(3));
		addView(myPicture,lp);
		myProgressBar = new ProgressBar(aMyActivity);
		// Both size arguments go through addRateX, so the spinner stays square.
		lp= new AbsoluteLayout.LayoutParams(														
				GlobalClass.addRateX(50),
				GlobalClass.addRateX(50),
				GlobalClass.addRateX(110),
				GlobalClass.addRateY(118));
		// Added after the image view, so it draws on top of it until the handler hides it.
		addView(myProgressBar,lp);				
		localHandler=new MyLoadImageHandler();
		//创立线程读取图片
		myLoadImageThread=new LoadImageThread(MyProdImageUrl);
		myLoadImageThread.start();
	}
	
	void close(){
		// Skips a bitmap that never loaded or was already recycled, so close can run more than
		// once.
		if(tmpBitmap!=null && !tmpBitmap.isRecycled()){
			tmpBitmap.recycle();
		}
		removeAllViews();
	}

	public void setProductModel(ProdDetail.Proditem ProductItem){
		this.myProdItem=ProductItem;
		//操控人数
		myProdItem.ProductCapacity+="人操控";
		tvMyCapacity=new TextView(aMyActivity);
		
		// Each span covers the whole text: pixel size, grey colour and normal weight.
		msp=new SpannableString(myProdItem.ProductCapacity);	
		msp.setSpan(new AbsoluteSizeSpan(GlobalClass.addRateX(20)), 0, 
				msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(
				new ForegroundColorSpan(Color.argb(255, 128, 128, 128)), 0, 
				msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new StyleSpan(Typeface.NORMAL), 0,
				msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
		tvMyCapacity.setGravity(Gravity.RIGHT);
		tvMyCapacity.setText(msp); 
		// Width is the background width less 50, and the y offset adds two addRateX(10) terms to
		// addRateY(30), which puts this line below the model name at addRateY(10).
		lp= new AbsoluteLayout.LayoutParams(														
		GlobalClass.addRateX(getBackground().getIntrinsicWidth()-50),
		GlobalClass.addRateY(50),
		GlobalClass.addRateX(25),GlobalClass.addRateY(30)+GlobalClass.addRateX(10)+GlobalClass.addRateX(10));
		addView(tvMyCapacity,lp);
		//适合区域
		tvMyCapacity=new TextView(aMyActivity);
		
		msp=new SpannableString("适合"+myProdItem.ProductUseareas);	
		msp.setSpan(new AbsoluteSizeSpan(GlobalClass.addRateX(20)), 0, 
				msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(
				new ForegroundColorSpan(Color.argb(255, 128, 128, 128)), 0, 
				msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new StyleSpan(Typeface.NORMAL), 0,
				msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);		
		tvMyCapacity.setGravity(Gravity.RIGHT);
		tvMyCapacity.setText(msp); 
		lp= new AbsoluteLayout.LayoutParams(														
		GlobalClass.addRateX(getBackground().getIntrinsicWidth()-50),
		GlobalClass.addRateY(50),
		GlobalClass.addRateX(25),GlobalClass.addRateY(50)+GlobalClass.addRateX(10)+GlobalClass.addRateX(10));
		addView(tvMyCapacity,lp);
		//产品型号
		tvMyProductName=new TextView(aMyActivity);

		// The model line is set larger, in orange and bold; getProductName returns its plain text
		// without the spans.
		msp=new SpannableString(myProdItem.ProductModel);	
		msp.setSpan(new AbsoluteSizeSpan(GlobalClass.addRateX(30)), 0, 
				msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(
				new ForegroundColorSpan(Color.argb(255, 255, 128, 0)), 0, 
				msp.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		msp.setSpan(new StyleSpan(Typeface.BOLD), 0,
				msp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
		tvMyProductName.setGravity(Gravity.RIGHT);
		tvMyProductName.setText(msp); 
		lp= new AbsoluteLayout.LayoutParams(														
				GlobalClass.addRateX(getBackground().getIntrinsicWidth()-50),
				GlobalClass.addRateY(50),
				GlobalClass.addRateX(25),GlobalClass.addRateY(10));
		addView(tvMyProductName,lp);
	}
	String getProductName(){
		// Throws if setProductModel has not run, since tvMyProductName is only created there.
		return tvMyProductName.getText().toString();
	}

	public FloProdItem(AtyCatalogPage MyActivity, int index){
		super(MyActivity);

		myIndex=index;
		// The tile's own tag is its index; the child views carry ButtonValue tags instead.
		this.setTag(myIndex);
		// Set before any layout, because the positions below and in setProductModel are computed
		// from this drawable's intrinsic size.
		setBackgroundResource(R.mipmap.bg_m_item);
		this.aMyActivity=MyActivity;
		//临时占位使用
		MyTempTextView=new TextView(aMyActivity);
		lp= new AbsoluteLayout.LayoutParams(
				GlobalClass.addRateX(getBackground().getIntrinsicWidth()-50),
				GlobalClass.addRateY(30), 
				GlobalClass.addRateX(25),getBackground().getIntrinsicHeight()-40);
		MyTempTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,GlobalClass.addRateX(30));
	
		addView(MyTempTextView,lp);  

		//租赁按钮
		Mybutton = new Button(aMyActivity); 
		Mybutton.setBackgroundResource(R.mipmap.btn_fease);
		//缺省位于 右下角,留 30 边距
		lp= new AbsoluteLayout.LayoutParams(
				GlobalClass.addRateX(Mybutton.getBackground().getIntrinsicWidth()), 
				GlobalClass.addRateY(Mybutton.getBackground().getIntrinsicHeight()),
				GlobalClass.addRateX(getBackground().getIntrinsicWidth()-
						Mybutton.getBackground().getIntrinsicWidth()-
						30),
				GlobalClass.addRateY(getBackground().getIntrinsicHeight()-Mybutton.getBackground().getIntrinsicHeight() -
				30)
				);
		// With a 400 px background and a 100 px button, the x offset is 400 - 100 - 30 = 270
		// before addRateX, which leaves a 30 px margin on the right.
		addView(Mybutton,lp); 
		Mybutton.setTag(ButtonValue.btnLease);
		Mybutton.setOnTouchListener(this);		
		// onTouch returns true for every event and so consumes it, which means this click listener
		// is not reached.
		Mybutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击由 onTouch 处理
			}
		});  
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The view's ButtonValue tag picks the image view or the lease button; both get the same
		// press and release handling.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:	

			switch((ButtonValue)v.getTag()){
			case btnLogo:
			{
				//调用setScaleX 前先检测 SDK 版本
				if(Build.VERSION.SDK_INT >10 ){					
					myPicture.setScaleX(1.3f);
					myPicture.setScaleY(1.3f);		
				}
			}
			break;
			case btnLease:
			{
				//放大 租凭
				Mybutton.setScaleX(1.3f);
				Mybutton.setScaleY(1.3f);
			}
			break;
			}
			break;
		// Any move resets the scale, but a later ACTION_UP still triggers the action, even if the
		// finger slid off the view.
		case MotionEvent.ACTION_MOVE:
			switch((ButtonValue)v.getTag()){
			case btnLogo:
			{
				myPicture.setScaleX(1.0f);
				myPicture.setScaleY(1.0f);
			}
			break;
			case btnLease:
			{
				//按钮恢复正常大小 
				Mybutton.setScaleX(1.0f);
				Mybutton.setScaleY(1.0f);
			}
			break;
			}
			break;
		case MotionEvent.ACTION_UP:
			switch((ButtonValue)v.getTag()){
			case btnLogo:
			{
				//调用setScaleX 前先检测 SDK 版本
				if(Build.VERSION.SDK_INT >10 ){
					myPicture.setScaleX(1.0f);
					myPicture.setScaleY(1.0f);
				}
				//调出 产品细节页面
				GlobalClass.currItemIndex=myIndex;
				Intent intentAtyProdDetial = new Intent();
				intentAtyProdDetial.setClass(aMyActivity, AtyProdDetial.class);
				aMyActivity.startActivity(intentAtyProdDetial);	
			}
			break;
			case btnLease:
			{
				Mybutton.setScaleX(1.0f);
				Mybutton.setScaleY(1.0f);
				//调出租赁 Dialog
				myLeaseProductDialog=
						new DialogLeaseProduct(aMyActivity,
								R.style.dialog2,myProdItem);
				myLeaseProductDialog.show(); 
			}
			break;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			switch((ButtonValue)v.getTag()){
			case btnLogo:
			{
				myPicture.setScaleX(1.0f);
				myPicture.setScaleY(1.0f);
			}
			break;
			case btnLease:
			{
				//按钮恢复正常大小 
				Mybutton.setScaleX(1.0f);
				Mybutton.setScaleY(1.0f);
			}
			break;
			}
			break;
		case MotionEvent.ACTION_OUTSIDE:
			switch((ButtonValue)v.getTag()){
			case btnLogo:
			{
				myPicture.setScaleX(1.0f);
				myPicture.setScaleY(1.0f);
			}
			break;
			case btnLease:
			{
				//按钮恢复正常大小 
				Mybutton.setScaleX(1.0f);
				Mybutton.setScaleY(1.0f);
			}
			break;
			}
			break;
		case MotionEvent.ACTION_MASK:
			switch((ButtonValue)v.getTag()){
			case btnLogo:
			{
				myPicture.setScaleX(1.0f);
				myPicture.setScaleY(1.0f);
			}
			break;
			case btnLease:
			{
				//按钮恢复正常大小 
				Mybutton.setScaleX(1.0f);
				Mybutton.setScaleY(1.0f);
			}
			break;
			}
			break;
		}
		// Returning true consumes every event, including ACTION_DOWN, which is why the later MOVE
		// and UP events reach this listener.
		return true;
	}

}
