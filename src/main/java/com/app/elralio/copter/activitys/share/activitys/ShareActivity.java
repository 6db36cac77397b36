/*
 * Shows a grid of six share targets for one photo, whose file path comes in the "photoPath" intent
 * extra, and posts that photo to the chosen platform through ShareSDK. onCreate initialises the
 * SDK, builds the grid, may send the user to the system Wi-Fi picker, then installs the click
 * handler. The activity is the listener for every share call. Its callbacks turn each outcome into
 * a message code, and the handler field maps those codes to toasts.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.share.value.StaticValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShareActivity extends Activity implements PlatformActionListener {

	/**
	 * Icons in grid order. Index i here, the i-th entry of share_name_list and the click branch
	 * for id i must all name the same platform, so reorder all three together.
	 */
	private int[] image = new int[] { R.drawable.btn_share_weibo,
			R.drawable.btn_share_wechat, R.drawable.btn_share_moments,
			R.drawable.btn_share_qq, R.drawable.btn_share_facebook,
			R.drawable.btn_share_twitter };
	/**
	 * Filled from resources in onCreate. It needs at least as many entries as image, or building
	 * the grid throws.
	 */
	private String[] name = null;

	private GridView gridView;
	private SimpleAdapter saImageItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		name = getResources().getStringArray(R.array.share_name_list);
		setContentView(R.layout.dialog_share_one_pic);
		// Decoded only to read its size, so the window takes the size of this background image as
		// scaled for screen density.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.bg_share_one_pic);
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		getWindow().setLayout(width, height);
		// Each map holds one icon id and one label, under the keys the adapter below binds to
		// imageView1 and textView1.
		List<HashMap<String, Object>> shareList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < image.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", image[i]);
			map.put("ItemText", name[i]);
			shareList.add(map);
		}

		saImageItems = new SimpleAdapter(this, shareList,
				R.layout.dialog_share_one_pic_item, new String[] { "ItemImage",
						"ItemText" }, new int[] { R.id.imageView1,
						R.id.textView1 });
		gridView = (GridView) findViewById(R.id.share_gridView);
		gridView.setAdapter(saImageItems);

		// getExtras is null when the launching intent carries no extras, so callers must supply
		// photoPath.
		Bundle extras = getIntent().getExtras();
		String path = extras.getString("photoPath");
		// Runs after gridView is assigned, because shareOnePic attaches its listener to it. Every
		// later click reuses the path captured here.
		switchWifi();
		shareOnePic(path);

	}

	/**
	 * 切换wifi
	 */
	public void switchWifi() {
		WifiManager wifiMgr = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiMgr.getWifiState();
		// 3 is WifiManager.WIFI_STATE_ENABLED. With Wi-Fi off, nothing happens.
		if (wifiState == 3) {
			WifiInfo info = wifiMgr.getConnectionInfo();
			String wifiId = info != null ? info.getSSID() : null;
			// Uses contains rather than equals, so a name that getSSID wraps in quotes still
			// matches. On the camera network, the picker opens on top of this activity so the user
			// can choose another network.
			if (wifiId != null && wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
				Intent i = new Intent();
				i.setAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
				startActivity(i);
			}
		}
	}

	/**
	 * Only installs the grid's click handler. Nothing is shared until the user taps an item.
	 */
	public void shareOnePic(final String path) {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Toast.makeText(ShareActivity.this, R.string.wait_a_sec, Toast.LENGTH_SHORT).show();
				// arg3 is the row id, which SimpleAdapter reports as the position, so 0 to 5
				// follow the image array. The toast above shows for every tap, and any other id
				// does nothing more.
				if ((int) arg3 == 0) {
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setText(getString(R.string.share_text));
					sp.setImagePath(path);
					
					Platform sinaWeibo = ShareSDK.getPlatform(SinaWeibo.NAME);
					sinaWeibo.setPlatformActionListener(ShareActivity.this); // 设置分享事件回调
					// 执行分享
					sinaWeibo.share(sp);
				} else if ((int) arg3 == 1) {
					Platform.ShareParams sp = new Platform.ShareParams();
					// 图片分享类型
					sp.setShareType(2);
					sp.setTitle("title");
					sp.setText(getString(R.string.share_text));
					sp.setImagePath(path);
					Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
					wechat.setPlatformActionListener(ShareActivity.this); // 设置分享事件回调
					// 执行图文分享
					wechat.share(sp);
				} else if ((int) arg3 == 2) {
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setShareType(2);
					sp.setTitle("title");
					sp.setText(getString(R.string.share_text));
					sp.setImagePath(path);
					Platform wechatMoments = ShareSDK
							.getPlatform(WechatMoments.NAME);
					wechatMoments.setPlatformActionListener(ShareActivity.this);
					wechatMoments.share(sp);
				} else if ((int) arg3 == 3) {
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setTitle("title");
					sp.setText(getString(R.string.share_text));
					sp.setImagePath(path);
					Platform qq = ShareSDK.getPlatform(QQ.NAME);
					qq.setPlatformActionListener(ShareActivity.this); // 设置分享事件回调
					qq.share(sp);
				} else if ((int) arg3 == 4) {
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setTitle("title");
					sp.setText(getString(R.string.share_text));
					sp.setImagePath(path);
					Platform facebook = ShareSDK.getPlatform(Facebook.NAME);
					facebook.setPlatformActionListener(ShareActivity.this); // 设置分享事件回调
					facebook.share(sp);
				} else if ((int) arg3 == 5) {
					Platform.ShareParams sp = new Platform.ShareParams();
					sp.setTitle("title");
					sp.setText(getString(R.string.share_text));
					sp.setImagePath(path);
					Platform twitter = ShareSDK.getPlatform(Twitter.NAME);
					twitter.setPlatformActionListener(ShareActivity.this); // 设置分享事件回调
					// 执行图文分享
					twitter.share(sp);
				}
			}
		});
	}

	/**
	 * Bound to the thread that creates the activity, so the listener callbacks reach the toasts
	 * through this queue. Codes 1 to 6 follow the grid order, 7 means cancelled, and 8 means an
	 * error whose text is in obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.shared_on_weibo), Toast.LENGTH_SHORT)
						.show();
				break;
			case 2:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.shared_on_wechat),
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.shared_on_moments),
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.shared_on_qq), Toast.LENGTH_SHORT)
						.show();
				break;
			case 5:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.shared_on_facebook),
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.shared_on_twitter),
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.stop_sharing),
						Toast.LENGTH_SHORT).show();
				break;
			case 8:
				Toast.makeText(ShareActivity.this.getApplicationContext(),
						getString(R.string.share_failed) + msg.obj,
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		};
	};

	//取消分享
	@Override
	public void onCancel(Platform arg0, int arg1) {
		// 发送信息 表示取消分享
		handler.sendEmptyMessage(7);
	}

	//完成分享
	@Override
	public void onComplete(Platform arg0, int arg1,
			HashMap<String, Object> arg2) {
		// The platform name picks the code. A platform not listed here sends nothing, so no toast
		// appears.
		if (arg0.getName().equals(SinaWeibo.NAME)) {
			handler.sendEmptyMessage(1);
		} else if (arg0.getName().equals(Wechat.NAME)) {
			handler.sendEmptyMessage(2);
		} else if (arg0.getName().equals(WechatMoments.NAME)) {
			handler.sendEmptyMessage(3);
		} else if (arg0.getName().equals(QQ.NAME)) {
			handler.sendEmptyMessage(4);
		} else if (arg0.getName().equals(Facebook.NAME)) {
			handler.sendEmptyMessage(5);
		} else if (arg0.getName().equals(Twitter.NAME)) {
			handler.sendEmptyMessage(6);
		}

	}

	//分享出错
	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		arg2.printStackTrace();
		// The exception text goes in obj and is appended to the failure string. A null message
		// shows as "null".
		Message msgError = new Message();
		msgError.what = 8;
		msgError.obj = arg2.getMessage();
		handler.sendMessage(msgError);

	}

}
