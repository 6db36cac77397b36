/*
 * Application subclass that sets up app-wide services at process start. It configures the image
 * loader and loads production.properties, then starts worker threads through CopterUtil and tries
 * auto-login. It also installs a crash handler in non-debuggable builds and fetches the area
 * message into preferences and the cache. It tracks the Bluetooth link in two ways: a receiver
 * reacts to ACL connect and disconnect broadcasts with toasts, events and saving the device
 * address, and a timer polls every two seconds to stop connection work on leaving the foreground,
 * reconnect to the saved address and toast state changes.
 */
package com.app.elralio.copter.app;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.BluetoothHelper;
import com.app.elralio.copter.utils.CommonUtils;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.EhCallback;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class App extends Application {
	/**
	 * Assigned in onCreate only after the properties load; if that throws, getInstance returns
	 * null and cache stays null.
	 */
	public static App context;
	private Map<String, Object> cache = null;
	/**
	 * Holds the foreground state seen on the previous timer tick, so a tick can spot the move to
	 * background.
	 */
	private boolean isForeground = true;
	private boolean canConnect = true;
	private boolean isConnected = false;
	private BroadcastReceiver bluetoothReceiver;
	/**
	 * Set by the broadcast receiver after its own toasts; the timer shows its success or
	 * disconnect toast only while the matching flag is false.
	 */
	private boolean alreadyThoastSuccess=false;
	private boolean alreadyThoastDisconnect=false;
	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(getApplicationContext());

			try {
				// Every later step shares this try block, so an IOException here also skips thread
				// start, auto-login, the Bluetooth listener, the crash handler and the area fetch.
				PropertiesUtils.initProperties(this, "production.properties");
				context = (App) getApplicationContext();
				cache = new HashMap<String, Object>();
				CopterUtil.newInstance().initThread();
				autoLogin();
				startBluetoothListener();
				if (!CopterUtil.newInstance().isApkDebugable()) {
					CrashHandler crashHandler = CrashHandler.getInstance();
					crashHandler.init(getApplicationContext());
				}
				LogUtils.d("开始获取"+System.currentTimeMillis());
				// On success the message is cast to String and stored under "area" both in
				// preferences and in the in-memory cache; on failure nothing is stored.
				CommonUtils.getAreaMsg(getApplicationContext(),new EhCallback() {
					@Override
					public void onSuccess(Object message) {
						PreferenceUtil.putString("area",(String) message);
						App.getInstance().getCache().put("area", message);
						LogUtils.d("结束获取"+System.currentTimeMillis());
					}

					@Override
					public void onFailure() {

					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}


	}


	private static String HTML_PATH;
	/**
	 * Built once and kept in a static field: the app files directory plus "/html".
	 */
	public String getHtmlPath() {
		if (HTML_PATH == null) {
			HTML_PATH = getApplicationContext().getFilesDir().getAbsolutePath() + "/html";
		}
		return HTML_PATH;
	}


	public static void initImageLoader(Context context) {
		StorageUtils.getCacheDirectory(context);
		// Three loader threads below normal priority, newest requests first, memory cache up to
		// 50% of available memory, disk cache capped at 150 MB (157,286,400 bytes) or 200 files.
		ImageLoaderConfiguration config = 
				new ImageLoaderConfiguration.Builder(context)
				.threadPoolSize(3)
				
				.threadPriority(Thread.NORM_PRIORITY-2)
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.memoryCacheSizePercentage(50)
				.diskCacheSize(150 * 1024 * 1024) 
				.diskCacheFileCount(200) 
				.writeDebugLogs() 
				.build();
		long availableMemory = Runtime.getRuntime().maxMemory();
		LogUtils.d("availableMemory = "+String.valueOf(availableMemory));
		ImageLoader.getInstance().init(config); 
	}

	/**
	 * Runs only when AUTO_LOGIN_KEY is true. The stored id must split on spaces into exactly two
	 * parts: "abc name" logs in as id "abc" with the stored password, then passes "name" and the
	 * saved login password to getLoginPW. An id with no space, or with two or more spaces, skips
	 * everything.
	 */
	private void autoLogin() {
		boolean isAutoLogin = PreferenceUtil.getBoolean("AUTO_LOGIN_KEY", false);
		if (isAutoLogin) {
			UserBean user = UserBean.getUser();
			if (user != null&&user.getId().indexOf(" ")!=-1){
				String[] arr = user.getId().split(" ");
				if (arr.length == 2) {
					UserBean dbUser = new UserBean();
					dbUser.setId(arr[0]);
					dbUser.setPassword(user.getPassword());
					CopterUtil.newInstance().login(dbUser);
					try {
						// An interrupt while queueing is only printed, and the login-password step
						// below still runs.
						BaseThread.DB_queue.put(new Type(1004, null));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String userName = arr[1];
					String pw = PreferenceUtil.getString("USER_LOGIN_PW_KEY");
					if (!StringUtil.isBlank(userName) && !StringUtil.isBlank(pw)) {
						CopterUtil.newInstance().getLoginPW(userName, pw);
					}
				}
			}
		}
	}

	/**
	 * Gates only the timer's reconnect attempts; it does not drop a connection already made.
	 */
	public void enableAutoConnectBluetooth(boolean enable){
		LogUtils.d("是否停止 ： "+enable);
		canConnect = enable;
	}

	public void startBluetoothListener(){
		// Bluetooth is switched on when present and off; devices with no adapter skip this, but
		// the receiver and timer are still set up.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			adapter.enable();
		}

		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					LogUtils.d("connect success broadcast==");
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (device != null) {
						// Saved so the timer can reconnect to this device on later ticks.
						BluetoothHelper.saveNextAutoConnectBt(device.getAddress());
					}
					alreadyThoastSuccess=true;
					ToastUtil.showShortToast(getApplicationContext(), getString(R.string.connect_bluetooth_success_text));
				}else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
					LogUtils.d("connect disconnect broadcast==");
					ToastUtil.showShortToast(getApplicationContext(), getString(R.string.bluetooth_disconnection_text));
					// Disconnect posts SET_COPTER_SETTING_DONE with "0" before
					// BLUETOOTH_DISCONNECT, so subscribers see the settings reset first.
					EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE,"0"));
					EventBus.getDefault().post(new MessageEvent(EventType.BLUETOOTH_DISCONNECT));
					isConnected = false;
					alreadyThoastDisconnect=true;
				}
			}
		};
		registerReceiver(bluetoothReceiver, intentFilter);
		TimerTask task = new TimerTask() {

			@Override
			public void run() {

				// True only on the tick where the app was in the foreground last time and is not
				// now, so the executor is shut down once per move to the background.
				if (isForeground && !CommonUtils.isAppForeground() && BaseActivity.copterClient != null) {
					BaseActivity.copterClient.shutDownConnectExecutor();
				}

				isForeground = CommonUtils.isAppForeground();

				// Retried on every two-second tick while allowed, in the foreground and
				// disconnected, as long as a non-blank address is saved.
				if (canConnect && CommonUtils.isAppForeground() &&
						GhostBaseActivity.copterClient != null && !GhostBaseActivity.copterClient.isConnected()) {

					String mac = BluetoothHelper.getNextAutoConnect();
					if (!StringUtil.isTrimEmpty(mac)) {
						GhostBaseActivity.copterClient.connect(mac);
					}
				}

				// TimerTask runs on the Timer's own thread, so each toast is posted to the current
				// activity's UI thread, and is skipped when no activity is current.
				if (!isConnected &&
						GhostBaseActivity.copterClient != null && GhostBaseActivity.copterClient.isConnected()){
					if (!alreadyThoastSuccess){
						isConnected = true;
						alreadyThoastSuccess=false;
						if (BaseActivity.currentActivity != null) {
							BaseActivity.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.showShortToast(BaseActivity.currentActivity, getString(R.string.connect_bluetooth_success_text));
								}
							});
						}
					}
				}else if (isConnected &&
						GhostBaseActivity.copterClient != null && !GhostBaseActivity.copterClient.isConnected()){
					if (!alreadyThoastDisconnect){
						isConnected = false;
						alreadyThoastDisconnect=false;
						if (BaseActivity.currentActivity != null) {
							BaseActivity.currentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ToastUtil.showShortToast(BaseActivity.currentActivity, getString(R.string.bluetooth_disconnection_text));
								}
							});
						}
						EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE,"0"));
					}
				}
			}
		};
		// First run after 2 s, then every 2 s for the life of the process.
		new Timer().schedule(task, 2 * 1000, 2 * 1000);
	}

	public static App getInstance() {
		return context;
	}

	public Map<String, Object> getCache() {
		return cache;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		unregisterReceiver(bluetoothReceiver);
	}
}
