/*
 * Base activity for the app's screens. It keeps a shared static set of live activities, registers
 * each instance with the default EventBus in onCreate and unregisters it in onDestroy, and records
 * the most recently resumed activity in static fields. Static state also holds the copter client
 * used to check whether the flight controller link is up, plus request codes and key templates
 * shared by subclasses. Helpers keep the screen on, vibrate, check the network, build a custom
 * action bar, and finish every tracked activity before exiting the process.
 */
package com.app.elralio.copter.activitys.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.ActionBarBean;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.BaiduStatistical;
import com.app.elralio.copter.utils.NetworkUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.file.DebugLogger;
import com.elralio.gcs_amap.comms.CopterClient;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.HashSet;
import java.util.Set;

public class BaseActivity extends FragmentActivity {
	/**
	 * Shared by all instances: onCreate adds each activity and onDestroy removes it, so
	 * closeApplication can reach whatever is still alive.
	 */
	public static Set<Activity> activities = new HashSet<Activity>();

	protected void onDestroy() {
		activities.remove(this);
		super.onDestroy();
		// Pairs with registerEventBus in onCreate so a destroyed activity stops receiving events.
		unRegisterEventBus();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		LogUtils.d("activity name=" + getClass().getSimpleName());
		registerEventBus();
	}

	protected void onResume() {
		initScreenOn();
		super.onResume();
		// Set on every resume, so these static fields name the last activity to resume, even after
		// it pauses.
		runningActivity = getClass().getSimpleName();
		currentActivity = this;
		BaiduStatistical.statisticOn(this);
	}

	protected void onPause() {
		super.onPause();
		BaiduStatistical.statisticStop(this);
	}

	/**
	 * app保持屏幕常亮
	 * 
	 */
	protected void initScreenOn() {
		// Passing the same value as flags and mask sets that bit and leaves every other window
		// flag unchanged.
		getWindow().setFlags(128, 128);
	}

	/**
	 * App与飞控是否连接
	 * 
	 * @return
	 */
	public static boolean isConnectBluetooth() {
		// False until some code assigns the shared static client, and false while that client
		// reports no connection.
		return copterClient != null && copterClient.isConnected();
	}

	public static CopterClient copterClient;
	public static FragmentActivity currentActivity;
	protected static final int RESULT_LOAD_IMAGE = 1000;
	protected static final int RESULT_CUT_IMAGE = 1001;
	protected static final int RESULT_TAKE_PHOTO = 1002;
	protected static final int TTS_DATA_CHECK_CODE = 1002;

	/**
	 * Each template holds a %s placeholder, so a per-user key comes from formatting it with an
	 * identifier.
	 */
	public static String SEND_FILE_USER_KEY = "send_file_user_key_%s";
	public static String SEND_IMAGE_USER_KEY = "send_image_user_key_%s";
	public static String REV_FILE_USER_KEY = "rev_file_user_key_%s";
	public static String REV_FILE_PREVIEW_KEY = "rev_file_preview_key_%s";
	public static final String IMAGE_PREVIEW_PATH_KEY = "image_preview_path_key";
	protected static final String CURRENT_CHAT_FRIEND_KEY = "current_chat_friend";
	protected static String runningActivity = null;
	public static DebugLogger logger = new DebugLogger();

	/**
	 * Empty default handler so every subclass has an EventBus subscriber method when onCreate
	 * registers it; subclasses override it to handle MessageEvent on the main thread.
	 */
	public void onEventMainThread(MessageEvent messageEvent) {

	}

	protected void registerEventBus() {
		EventBus.getDefault().register(this);
	}

	protected void unRegisterEventBus() {
		EventBus.getDefault().unregister(this);
	}

	public void OnClickEvent(View v) {
	}

	protected boolean checkNetwork() {
		return NetworkUtils.isNetworkAvailable(getApplicationContext());
	}

	/**
	 * 關閉應用
	 */
	protected void closeApplication() {
		// finish() only schedules destruction, so the set is not changed during this loop; the
		// process then ends outright.
		for (Activity ac : activities) {
			ac.finish();
		}
		System.exit(0);
	}

	Vibrator vibrator = null;

	protected void shake(long time) {
		vibrator = (Vibrator) App.context.getSystemService(VIBRATOR_SERVICE);
		// The first entry is the delay and the second is the on time, so shake(200) vibrates once
		// for 200 ms with no delay.
		long[] pattern = { 0, time };
		// 最后一个参数0代表循环到pattern的第几位（0为pattern的第一位），
		// -1代表不重复（如果有不重复的需求使用，循环需要停止的时候vibrator.cancel()。）
		vibrator.vibrate(pattern, -1);
	}

	@Override
	public void onBackPressed() {
		LogUtils.d(currentActivity+"========currentActivity===========");
		super.onBackPressed();
	}

	/**
	 * 初始化ActionBar样式
	 * 
	 * @param actionBarBean
	 *            actionBarBean参数对象
	 */
	protected void initActionBar(ActionBarBean actionBarBean) {
		// A null bean leaves the default action bar alone. A slot is shown only when the bean
		// gives a nonzero drawable resource or a non-blank title; otherwise it keeps the
		// visibility set in the layout.
		if (actionBarBean != null) {
			View customActionbarView = LayoutInflater.from(this).inflate(
					R.layout.action_bar, null);
			TextView left_btn = (TextView) customActionbarView
					.findViewById(R.id.left_btn);
			TextView center_title = (TextView) customActionbarView
					.findViewById(R.id.center_title);
			TextView right_btn = (TextView) customActionbarView
					.findViewById(R.id.right_btn);
			if (left_btn != null && actionBarBean.getLeftButton() != 0) {
				left_btn.setBackgroundResource(actionBarBean.getLeftButton());
				if (actionBarBean.getLeftButtonClickListener() != null) {
					left_btn.setOnClickListener(actionBarBean
							.getLeftButtonClickListener());
				}
				left_btn.setVisibility(View.VISIBLE);
			}
			if (center_title != null
					&& !StringUtil.isBlank(actionBarBean.getTitle())) {
				center_title.setText(actionBarBean.getTitle());
				center_title.setVisibility(View.VISIBLE);
			}
			if (right_btn != null && actionBarBean.getRightButton() != 0) {
				right_btn.setBackgroundResource(actionBarBean.getRightButton());
				if (actionBarBean.getRightButtonClickListener() != null) {
					right_btn.setOnClickListener(actionBarBean
							.getRightButtonClickListener());
				}
				right_btn.setVisibility(View.VISIBLE);
			}
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setCustomView(customActionbarView);
		}
	}
}
