/*
 * Hosts a flight-planning web page in a Crosswalk view and connects it to the copter. The page
 * navigates to custom URLs, which the resource client parses into Commands for HandleCommand.
 * Waypoint commands collect user points, and startWriting turns them into mission items that a
 * repeating timer task sends to the aircraft. Each WP_COUNT event sets the position the task sends
 * next, and the page is told through javascript: URLs. The timer, task and mission list are
 * static, so they are shared with WriteTask and reset by cancelTimer.
 */
package com.app.elralio.copter.activitys.ghost;

import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.bean.WayPoint;
import com.app.elralio.copter.event.Command;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.WayPointUtil;
import com.app.elralio.copter.utils.file.ConfigFile;
import com.app.elralio.copter.utils.file.FileUtils;
import com.app.elralio.copter.utils.file.SoFile;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.WayPointBean;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class WayPointActivity extends GhostBaseActivity {

	/**
	 * Prefix that makes XWalkView.load run the rest of the string as script in the current page
	 * instead of navigating.
	 */
	private static final String JAVASCRIPT_HEAD = "javascript:";
	private static final String WAY_POINTS_FILE_NAME = "waypoints";
	/**
	 * Because this is 0, writeSuccess reports the same index that WP_COUNT carried.
	 */
	private static final int TAKE_OFF_POINT_POS = 0;
	private static final int ADDED_POINT_COUNT = 4;

	/**
	 * These three are static so the static WriteTask can reach them; writeTimer and writeTask are
	 * non-null only while a write is scheduled.
	 */
	private static Timer writeTimer;
	private static WriteTask writeTask;
	private static List<WayPointBean> wayPointBeans;
	/**
	 * Extra sends of the final mission item before the task stops itself; cancelTimer puts it back
	 * to 5.
	 */
	private static int lastPointWriteCount = 5;

	private long lastSendRotateTime;
	/**
	 * Set on the first finished load of the start page; until then page messages are dropped and
	 * the back tip is not offered.
	 */
	private boolean isInitSetting = false;
	private boolean backTipShown = false;

	private List<WayPoint> points = new ArrayList<>();

	private int height = 0;
	private boolean alreadyNotice = false;
	private float lastPhoneInBearValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		LogUtils.d("==onCreate start");
		super.onCreate(savedInstanceState);

		// If inflating the layout throws, the Crosswalk core library is loaded through SoFile and
		// the layout is inflated once more; a second failure is not caught.
		try {
			setContentView(R.layout.activity_ghost_layout);
		} catch (Throwable e) {
			// 重新加载xwalk
			e.printStackTrace();
			SoFile soFile = new SoFile(ConfigFile.XWALK_CORE_NAME);
			soFile.load();
			setContentView(R.layout.activity_ghost_layout);
		}
		// Must be set before initWebView, which loads it and compares every navigation against it.
		sStartUrl = "file:///android_asset/html/flightPlanning.html";

		ViewUtils.inject(this);
		initWebView();
		initScreenOn();
		CURRENT_VERSION = 2;
		cleanMode();
		LogUtils.d("==onCreate end");
	}

	private void initWebView() {
		xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);

		// Remote debugging of the page is enabled only when the app is built debuggable.
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
				(getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		XWalkResourceClient client = new XWalkResourceClient(xWalkWebView) {

			@Override
			public void onLoadStarted(XWalkView view, String url) {

				LogUtils.d("onLoadStarted======" + url);

				super.onLoadStarted(view, url);
			}

			@Override
			public void onDocumentLoadedInFrame(XWalkView view, long frameId) {

				LogUtils.d("onDocumentLoadedInFrame======" + frameId);

				super.onDocumentLoadedInFrame(view, frameId);
			}

			// The start page loads normally; any other URL is a command from the page, parsed by
			// getCommand and consumed by returning true so the view does not navigate.
			@Override
			public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

				LogUtils.d("shouldOverrideUrlLoading======" + url);
				if (sStartUrl.equals(url)) {

					return false;
				}

				HandleCommand(getCommand(url));

				return true;
			}

			@Override
			public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {

				LogUtils.d("onReceivedSslError======error=" + error);
				super.onReceivedSslError(view, callback, error);
			}

			@Override
			public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {

				LogUtils.d("onReceivedLoadError======" + "failingUrl=" + failingUrl);
				super.onReceivedLoadError(view, errorCode, description, failingUrl);
			}

			@Override
			public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {

				LogUtils.d("shouldInterceptLoadRequest======url=" + url);

				return super.shouldInterceptLoadRequest(view, url);
			}

			@Override
			public void onLoadFinished(XWalkView view, String url) {

				LogUtils.d("onLoadFinished======url=" + url);
				super.onLoadFinished(view, url);

				// initSetting runs once per activity, even if the start page finishes loading
				// again.
				if (sStartUrl.equals(url)) {
					if (isInitSetting) {
						return;
					}

					isInitSetting = true;
					initSetting();
					isSay = true;
				}
			}
		};
		xWalkWebView.setResourceClient(client);

		xWalkWebView.load(sStartUrl, null);
	}

	public void noticeConnected() {
		// Goes through EventBus; onEventMainThread passes it to the page only after isInitSetting
		// is true.
		EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("planFirstConnect", "", true)));
	}

	@Override
	public void onBackPressed() {
		// While flying, the first back press only shows a tip in the page and is
		// remembered. The next press takes the else branch and leaves.
		if (isInitSetting && isFlying && !backTipShown) {
			xWalkWebView.load(JAVASCRIPT_HEAD + "special_tips('back')", null);
			backTipShown = true;
		} else {
			cancelTimer();
			points = null;
			wayPointBeans = null;
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

		}

		return super.onKeyDown(keyCode, event);
	}

	////////////////////////////////////////处理消息事件
	private void HandleCommand(Command command) {

		// Until the page sends youcansetexceptmap, every other command, null included, is dropped;
		// the null check below matters only once the flag is set.
		if (!youcansetexceptmap && command != Command.youcansetexceptmap) {
			return;
		}

		if (command == null) {

			return;
		}

		switch (command) {
		case unlock: {
			unLock();
		}
			break;
		case takeoff: {
			takeOff();
		}
			break;
		case lock: {
			lock();
		}
			break;
		case rtl: {
			RTL();
		}
			break;
		case land: {
			Land();
		}
			break;

		case back: {
			finishActivity();
		}
			break;
		case lowheight: {
			lowHeight();
		}
			break;
		case skylock: {
			skyLock();
		}
			break;
		case lowsatellitegps: {
			lowSatelliteGPS();
		}
			break;
		case lowsatellitefly: {
			lowSatelliteFly();
		}
			break;
		case lowbattery: {
			lowBattery();
		}
			break;
		case indoornopoint: {
			indoorNopPoint();
		}
			break;
		case indoornopause: {
			indoorNoPause();
		}
			break;
		case indoornogps: {
			indoorNoGPS();
		}
			break;
		case youcansetmap: {
			// setMapType runs on a new thread after a 300 ms pause; an interrupt during the pause
			// skips it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(300);
						setMapType();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
			break;
		case youcansetexceptmap: {
			youcansetexceptmap = true;
		}
			break;
		case stopVideo: {
			stopVideo();
		}
			break;
		case startVideo: {
			startVideo();
		}
			break;
		case takePhoto: {
			takePhoto();
		}
			break;
		case flightPlan: {
			addFlightPoint(command);
		}
			break;
		case waypointBack: {
			finish();
		}
			break;
		case removeAllWaypoint: {
			clearFlightPoints();
		}
			break;
		case stopWaypointFly: {
			copterClient.setMode(FlightMode.LOITER, true);
		}
			break;
		case cancelWrite: {
			cancelTimer();
		}
			break;
		// Height comes from takeoffHeight, or keeps its previous value; starting at -1 makes the
		// first timer run send the item count.
		case startWriting: {
			setFlyHeight(command);
			wayPointBeans = WayPointUtil.getPoints(points, height);
			writeWayPoints(-1);
		}
			break;

		}
	}

	/**
	 * Writing is stopped first so the timer task is not left sending from a list that is being
	 * emptied.
	 */
	private void clearFlightPoints() {
		cancelTimer();
		points.clear();
		if (wayPointBeans != null) {
			wayPointBeans.clear();
		}
	}

	/**
	 * A missing or non-integer takeoffHeight leaves the current height unchanged.
	 */
	private void setFlyHeight(Command command) {
		if (command != null && command.args != null) {
			String height = command.args.get("takeoffHeight");
			if (height != null) {
				try {
					this.height = Integer.parseInt(height);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 保存飞行点到手机
	private void saveFlightPoint() {
		if (points != null) {
			String json = new Gson().toJson(points);
			try {
				// On IOException the same write is tried once more; a second failure is only
				// printed.
				FileUtils.writeFile(json, new File(ConfigFile.CONFIG_DATA_PATH, WAY_POINTS_FILE_NAME), false);
			} catch (IOException e) {
				try {
					FileUtils.writeFile(json, new File(ConfigFile.CONFIG_DATA_PATH, WAY_POINTS_FILE_NAME), false);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void processing() {
		super.processing();

		// Sent once per activity, on the first tick that sees a heartbeat after the page is set
		// up.
		if (!alreadyNotice && hasHeartbeat && isInitSetting) {
			alreadyNotice = true;
			noticeConnected();
		}

		long currentTime = System.currentTimeMillis();
		// Throttled to more than 80 ms apart and more than 1 degree of change; e.g. last sent 10,
		// now 10.8 is skipped, 12 is sent and becomes the new reference. The page gets 90 +
		// heading, so a heading of 30 is sent as 120.0.
		if (currentTime - lastSendRotateTime > 80 && Math.abs(lastPhoneInBearValue - phoneInBear) > 1) {
			lastSendRotateTime = currentTime;
			lastPhoneInBearValue = phoneInBear;
			EventBus.getDefault().post(
					new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setRotate", (90 + phoneInBear) + "", true)));
		}
	}

	/**
	 * 获取飞行点的信息
	 */
	private void addFlightPoint(Command command) {
		if (command != null && command.args != null) {
			if (command.args.containsKey("number")) {

				// The page's number is 1-based; an unparsable value leaves 0.
				int position = 0;
				try {
					String lngStr = command.args.get("number");
					position = Integer.parseInt(lngStr);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				WayPoint point = new WayPoint();
				if (command.args.containsKey("lng") && command.args.containsKey("lat")) {
					try {
						double lat = Double.parseDouble(command.args.get("lat"));
						double lng = Double.parseDouble(command.args.get("lng"));
						point.latLng = new LatLng(lat, lng);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// A point is kept only if lat, lng, height and speed all parse; otherwise it is
				// silently dropped.
				if (point.latLng != null) {

					String height = command.args.get("height");
					String speed = command.args.get("speed");
					if (height != null && speed != null) {
						try {
							point.height = Integer.parseInt(height);
							point.speed = Integer.parseInt(speed);
							// Number n replaces index n-1 when that slot exists, else the point is
							// appended; with 2 points, number 2 replaces index 1 and number 3 or 7
							// appends at index 2. Number 0 makes set(-1) throw, which the catch
							// absorbs, dropping the point.
							if (position - 1 >= points.size()) {
								points.add(point);
							} else {
								points.set(position - 1, point);
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * 将飞行点写入到飞机
	 */
	private void writeWayPoints(int writePos) {
		// Writing stops once writePos reaches the number of mission items (home, take-off, a
		// waypoint and a photo point per user point, return). For example, 3 user points give 9
		// items, so positions -1 through 8 can still be scheduled.
		if (writePos >= wayPointBeans.size()) {
			cancelTimer();
			return;
		}

		// One task and one timer are reused: later calls only change the position the running task
		// sends. The timer is scheduled once, running immediately and then every 500 ms, so the
		// same position is re-sent until the next WP_COUNT changes it.
		if (writeTask == null) {
			writeTask = new WriteTask(writePos);
		} else {
			writeTask.setWritePos(writePos);
		}

		if (writeTimer == null) {
			writeTimer = new Timer();
			writeTimer.schedule(writeTask, 0, 500);
		}
	}

	/**
	 * 取消写入
	 */
	public static void cancelTimer() {
		// Both references are cleared so the next writeWayPoints builds a fresh task and timer,
		// since a cancelled TimerTask cannot be scheduled again.
		if (writeTask != null) {
			writeTask.cancel();
			writeTask = null;
		}
		if (writeTimer != null) {
			writeTimer.purge();
			writeTimer = null;
		}
		lastPointWriteCount = 5;
	}

	/**
	 * 处理EventBus消息事件
	 */
	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {

		case SEND_MESSAGE_TO_UI: {
			String message = (String) event.getArgs();
			if (isInitSetting) {
				sendMessage(message);
			}
		}
			break;

		case TEST_MESSAGE: {
			String m = (String) event.getArgs();
			ToastUtil.showLongToast(getApplicationContext(), m);
		}
			break;

		case WP_COUNT: {
			// The event carries the next position to send. For 1 to size-1 the page gets
			// writeSucceed with that index, e.g. i = 3 of 9 items sends item 3 and calls
			// writeSucceed(3); i equal to size stops writing without a success call.
			int i = (Integer) event.getArgs();
			writeWayPoints(i);
			if (i > 0 && i < wayPointBeans.size()) {
				writeSuccess(i - TAKE_OFF_POINT_POS);
			}
		}
			break;
		default:
			break;
		}
		// The base class also handles every event after these cases.
		super.onEventMainThread(event);
	}

	private void flySuccess(final int position) {
		xWalkWebView.load(JAVASCRIPT_HEAD + "flySucceed(" + position + ")", null);
	}

	private void writeSuccess(final int position) {
		xWalkWebView.load(JAVASCRIPT_HEAD + "writeSucceed(" + position + ")", null);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (sensorFusion == null) {
			return;
		}
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			sensorFusion.setAccel(event.values);
			sensorFusion.calculateAccMagOrientation();
			break;

		case Sensor.TYPE_MAGNETIC_FIELD:
			sensorFusion.setMagnet(event.values);
			break;

		case Sensor.TYPE_GYROSCOPE:
			sensorFusion.gyroFunction(event);
			break;
		default:
			break;
		}

		// Azimuth in radians becomes degrees, e.g. PI/2 gives 90, then optimizeAzimuth adjusts it;
		// processing reads the result. It is recomputed after an event from any of the three
		// sensors.
		phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);

		phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);

	}

	@Override
	protected void onResume() {
		LogUtils.d("==onResume start");
		super.onResume();
		if (xWalkWebView != null) {
			xWalkWebView.resumeTimers();
			xWalkWebView.onShow();
		}

		// Destroying before creating keeps a single processing thread after repeated resumes.
		destroyProcessingThread();
		initProcessingThread();
		isSay = true;

		LogUtils.d("==onResume end");
	}

	@Override
	protected void onPause() {
		LogUtils.d("==onPause start");
		super.onPause();
		if (xWalkWebView != null) {
			xWalkWebView.pauseTimers();
			xWalkWebView.onHide();
		}

		destroyProcessingThread();

		isSay = false;

		LogUtils.d("==onPause stop");
	}

	@Override
	protected void onDestroy() {
		LogUtils.d("==onDestroy start");
		super.onDestroy();
		// The static timer would otherwise keep sending after the activity is gone.
		cancelTimer();
		if (xWalkWebView != null) {
			xWalkWebView.onDestroy();
			xWalkWebView = null;
		}

		isSay = false;

		LogUtils.d("==onDestroy stop");
	}

	/**
	 * Each run sends one thing to the aircraft: the item count when writePos is negative,
	 * otherwise the mission item at writePos with its frame.
	 */
	static class WriteTask extends TimerTask {
		private int writePos;

		public WriteTask(int writePos) {
			this.writePos = writePos;
		}

		public void setWritePos(int writePos) {
			this.writePos = writePos;
		}

		@Override
		public void run() {
			WayPointBean point;
			if (writePos < 0) {
				Log.d("=====", "writeCount : " + wayPointBeans.size());
				// The count is cast to short, as setWPCount expects.
				copterClient.setWPCount((short) wayPointBeans.size());
			} else {
				point = wayPointBeans.get(writePos);
				Log.d("=====", "writePos : " + writePos);
				// On the last item the budget drops by one per run; at 0 the task cancels the
				// timer but still sends the item on that run, so with a budget of 5 the last item
				// goes out six times unless WP_COUNT intervenes.
				if (writePos == wayPointBeans.size() - 1) {
					if (lastPointWriteCount > 0) {
						lastPointWriteCount--;
					} else {
						cancelTimer();
					}
				}
				copterClient.SetWP(point.getLoc(), (short) writePos, point.getFrame());
			}
		}
	}
}
