/*
 * Base screen for flying the copter. It receives telemetry and connection callbacks from a shared
 * CopterClient and turns them into javascript call strings built by getMessage, which it posts on
 * the EventBus as SEND_MESSAGE_TO_UI. Bluetooth actions such as unLock, takeOff, RTL, setChannel
 * and follow become client commands. Nearly all flight state sits in static fields, so it carries
 * from one subclass screen to the next. Each heartbeat re-requests the firmware and bootloader
 * versions until they answer, and those versions then choose which takeoff and GPS checks apply. A
 * ProcessingThread calls processing every 50 ms for the flight clock, periodic events and position
 * uploads.
 */
package com.app.elralio.copter.activitys.ghost.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.app.elralio.copter.R;
import com.app.elralio.copter.action.BluetoothAction;
import com.app.elralio.copter.activitys.FeatureActivity;
import com.app.elralio.copter.activitys.VersionUpdateActivity;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.CopterSettingFragment;
import com.app.elralio.copter.activitys.ghost.AvatarActivity;
import com.app.elralio.copter.activitys.ghost.StandardActivity;
import com.app.elralio.copter.bean.CompassBean;
import com.app.elralio.copter.bean.Convert_XY;
import com.app.elralio.copter.bean.CopterData;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.bean.Parameter;
import com.app.elralio.copter.bean.SensorOffsetBean;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.dialog.Draw8TipsDialog;
import com.app.elralio.copter.event.Command;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.AvatarThread;
import com.app.elralio.copter.thread.ParameterThread;
import com.app.elralio.copter.utils.AuthCodeUtil;
import com.app.elralio.copter.utils.CommonUtils;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.MapUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.SensorFusion;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.VoiceUtil;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.DataReceiveEvent;
import com.elralio.gcs_amap.comms.EhError;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.Locationwp;
import com.elralio.gcs_amap.comms.OnSdkCallback;
import com.elralio.gcs_amap.comms.OnTakeOffFinish;
import com.elralio.gcs_amap.comms.RequestError;
import com.elralio.net.UserClass;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.EnumUtils;
import org.xwalk.core.XWalkView;

/**
 * One instance serves as the Bluetooth command sink, the CopterClient data, connection and
 * request-error listener, and the phone sensor, GPS status and location listener. onCreate wires
 * these up and skips the sensor and location parts for FeatureActivity.
 */
public class GhostBaseActivity extends BaseActivity implements BluetoothAction, DataReceiveEvent, SensorEventListener, GpsStatus.Listener, LocationListener, CopterClient.ConnectionListener, CopterClient.OnRequestErrorListener {

    public static final String VERSION = "3.0.2";//版本号
    public static final String COPTER_LAST_LAT_KEY = "copter_last_lat_key";
    public static final String COPTER_LAST_LNG_KEY = "copter_last_lng_key";
    /**
     * isSupportHDOP needs a firmware value strictly greater than this. Firmware reporting exactly
     * 12290 therefore still falls back to the satellite-count checks in takeOff and sysStatus.
     */
    public static final int HDOP_VERSION_CODE = 12290;
    protected static final int STANDARD_VERSION = 2;
    protected static final int AVATAR_VERSION = 1;
    protected static final String BLANK_URL = "about:blank";
    public static final int WRITE_PARAM = 12547;
    /**
     * isSupportNewTakeoff accepts values equal to or above this. It gates the single takeoff
     * command in newTakeoff and the push-to-land button shown during a low-battery return.
     */
    public static final int NEW_NULOCK_VERSION_CODE = 12545;
    /**
     * This and the other static fields are shared by every instance of this class and its
     * subclasses and last as long as the process. Flight status, version data and one-shot prompt
     * flags therefore carry over when one flight screen replaces another.
     */
    public static CopterSetting copterSetting = null;
    /**
     * When following starts, follow stores the copter position minus the phone position here. For
     * example, copter latitude 30.0010 and phone latitude 30.0000 give 0.0010.
     */
    public static double Latoffset = 0;
    public static double Longoffset = 0;
    /**
     * Phone heading read by setChannel(List) together with copterInBear, which attitude updates,
     * to turn stick input into the copter's frame.
     */
    public static float phoneInBear;
    public static LatLng phoneLocation;
    public static float copterInBear;
    /**
     * compassList collects filtered samples from getCompassData and compassList2 collects them
     * from getCompassData2. Code in this class only appends to them.
     */
    public static List<CompassBean> compassList = new ArrayList<>();
    public static List<CompassBean> compassList2 = new ArrayList<>();
    public static boolean photoMode = false;
    public static int photoNumber = 0;
    public static boolean isFlying = false;
    protected static float mRoll;
    protected static float mPitch;
    static LatLng mapLocation;
    static LatLng copterLocation;
    /**
     * reciprocalFlag is true while a takeoff countdown runs, and it makes takeOffProcessing ignore
     * further requests. countTime is the number the countdown thread speaks next.
     */
    static boolean reciprocalFlag = false;
    static int countTime = 0;
    /**
     * Cache of PID parameters that heartbeat checks. When it is null, heartbeat fetches the map
     * again from CopterSettingFragment.CopterInfo. paired sets it back to null and sets readPID to
     * true, so each new pairing re-reads the values.
     */
    public static Map<String, Float> readPidMap = null;
    public static boolean readVersionFlag = true;
    public static boolean readBlVersionFlag = true;
    public static boolean isLowBatteryRtl = false;
    public static boolean landSay = false;
    public static boolean isHealth = true;
    public static boolean isLowBattery = false;
    public static boolean canTakeoff;
    public static boolean bFollowMe = false;
    private static boolean isWriteParam = false;
    public static boolean readPID = true;
    protected static boolean isForceNormalMode = false;
    /**
     * Mode from the most recent armed heartbeat. cleanMode clears it on lock and on the first
     * disarmed heartbeat, and onCreate clears it for a fresh screen.
     */
    protected static FlightMode currentMode;
    /**
     * Time the last setheartbeat call went to the page from attitude. onCreate zeroes it so that
     * the first attitude report on a new screen sends one at once.
     */
    protected static long heartbeatTime = 0;
    protected static boolean isShowSearched = false;
    static long sendCopterTime = 0;
    public static boolean alreadyCheckedSdkVersion = false;
    protected static LatLng CopterLatLng;
    /**
     * Last position counted into the flight distance by gpsStatus. As an instance field, it is
     * seeded from CopterClient's coordinates when the activity object is built.
     */
    protected LatLng prevLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
    public static boolean landPush = false;//是否是一键降落
    protected XWalkView xWalkWebView;
    /**
     * Gates sendMessage and the satellite search prompts. onCreate sets it to false, so page calls
     * are dropped until something sets it true.
     */
    protected static boolean youcansetexceptmap = false;
    public static String firmwareVersion = null;
    public static float firmwareVersionValue = 0;
    protected static LatLng takeoffLatLng;
    public static float blVersionValue = 0;
    public static List<GpsSatellite> numSatelliteList = new ArrayList<>();
    public static int numSatellite = 0;
    public static boolean isShowDraw8Tips = false;
    public static int isShowDraw8TipsTime = 3;
    protected static long ArmTime;
    protected static SensorFusion sensorFusion;
    protected CopterUtil copterUtil;
    private static long rtlSayTime = 0;
    private int disConnectionCount = 0;
    protected int CURRENT_VERSION = 0;
    /**
     * Set by every armed heartbeat and by lock. The next disarmed heartbeat reads it to run the
     * landing wrap-up once, then clears it.
     */
    boolean isShowLock = false;
    long speakBatteryTime = 0;

    /**
     * Last compass sample kept by the change filter. getCompassData and getCompassData2 both read
     * and replace this same field.
     */
    private static CompassBean lastCompassValue;

    /**
     * Altitude used for flyTo and for the follow height check. hudInfo copies CopterClient.alt
     * into it in every mode except GUIDED, so while guided it keeps the last value seen before
     * that mode. It starts at 0, and flyTo sends nothing until it is above 0.
     */
    private static float targetAlt = 0;
    protected static boolean isArming = false;
    /**
     * Telemetry record filled by the telemetry callbacks and sent by processing through
     * sendGhostNewPos. Most of its fields are written only while armed, but the battery value is
     * written on every status report.
     */
    private static UserClass.TUDPDataEh dataEh = new UserClass.TUDPDataEh();
    protected static ProcessingThread processingThread = null;
    protected static String sStartUrl = null;
    protected static Location location;
    protected static LocationManager locationManager;
    protected static SensorManager sensorManager = null;
    protected static LatLng pTakeoffPosition;
    /**
     * False from a successful takeoff until the client's onFinish, or until a mode command is
     * issued while flying. heartbeat shows the reported mode only while this is true, so the
     * auto-takeoff label set by takeoffSuccess stays visible during the climb.
     */
    private static boolean isTakeoffFinish = true;
    protected static boolean hasHeartbeat = false;
    /**
     * Remaining FIRMWARE_VERSION requests. readVersion spends one per heartbeat and gives up at
     * zero, and getParamValue and cleanFirmwareVersion set it back to 10. readBlTimeOut does the
     * same for BL_NUM.
     */
    static int readTimeOut = 10;
    public static int readBlTimeOut = 10;
    /**
     * One builder and one lock serve every getMessage call in the process. The lock keeps threads
     * from interleaving their appends, since callbacks, the countdown thread and ProcessingThread
     * all build messages.
     */
    static StringBuilder builder = new StringBuilder();
    private static ReentrantLock lock = new ReentrantLock();
    protected static boolean isSay = false;
    private static boolean rtlSay = false;
    protected static boolean showSearching = false;
    /**
     * Counts armed gpsStatus reports with a good fix, for distance tracking. It is 0 before the
     * first such report, 1 after it, and held at 2 once a previous point exists.
     */
    static int gpsNum = 0;
    protected int satellite;
    /**
     * Cleared by initProcessingThread so that the next channels report can raise ch3out once to
     * the copter's incoming throttle.
     */
    private static boolean isSetChannel = false;
    protected static boolean connectCopterFlag = false;
    /**
     * Run flag of ProcessingThread. setLoiter and Land also read it to choose the second setMode
     * argument on AvatarActivity.
     */
    protected static boolean processingFlag = false;
    protected CopterData data = CopterData.getCopterData();
    protected long flyTimeInterval = 0;
    protected long connectTimeInterval = 0;

    protected long sendCopterDataTime = 0;
    Draw8TipsDialog draw8TipsDialog;
    private StringBuilder attitudeBuilder = new StringBuilder();
    Timer showDraw8DialogTimer = null;

    /**
     * Other windows are asked to close first, and the per-screen flags (heartbeatTime,
     * youcansetexceptmap, the search prompts, currentMode) are reset before the client, GPS and
     * sensors are set up. GPS and sensors are skipped on FeatureActivity and when their static
     * managers already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closeOtherWindow();
        heartbeatTime = 0;
        youcansetexceptmap = false;
        initTakeoffFlag();
        currentMode = null;
        initCopterClient();
        initGps();
        initSensor();
    }

    /**
     * Asks EventBus subscribers to close other windows by posting CLOSE_OTHER_WINDOW.
     */
    private void closeOtherWindow() {
        EventBus.getDefault().post(new MessageEvent(EventType.CLOSE_OTHER_WINDOW));
    }

    /**
     * Shows the push-to-land button during a return home when the return would take longer than
     * the flight time left, provided the firmware supports the new takeoff. For example,
     * return_flight_time 120 against remaining_flight_time 90 qualifies. isLowBatteryRtl is set so
     * that landPushing and sysStatus treat this return as a low-battery one.
     */
    protected void lowBatteryRtlShowPushBtn() {
        //当飞机低电量自动rtl时，降落之前显示一键降落按钮可以暂停降落
        if (CopterClient.mode == FlightMode.RTL && CopterClient.return_flight_time > CopterClient.remaining_flight_time
                && isSupportNewTakeoff(firmwareVersionValue)) {
            isLowBatteryRtl = true;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showPushBtn", "", true)));

        }
    }

    /**
     * Loads one javascript call string, as built by getMessage, into the XWalkView, but only when
     * the view exists and youcansetexceptmap is true; otherwise the message is dropped, and a
     * missing view is only logged. For example, javascript:showbattery(0.45) and
     * javascript:showTime('01:15') pass the filter, while an argument holding a slash or brackets
     * does not.
     */
    protected void sendMessage(String message) {
        if (xWalkWebView != null) {
            // Only single javascript calls whose argument list uses word characters, letters and
            // digits of any script, spaces, dots, commas, quotes, colon, dash, ! and the full-width
            // comma are loaded; anything else is dropped without notice.
            if (youcansetexceptmap && message.matches("^javascript:{1}[\\w_]+\\({1}[\\w\\p{L}\\p{M}\\p{N}. ，,\\-\":!']*\\){1}$")) {
                xWalkWebView.load(message, null);
            }
        } else {
            LogUtils.d("message=" + message);
            LogUtils.d("xWalkWebView=null");
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is ignored while the figure-eight calibration dialog is showing.
        // Otherwise the sensor and location listeners are released before the activity closes, so
        // the next screen's initSensor and initGps register them again.
        if (draw8TipsDialog == null || !draw8TipsDialog.isShowing()) {
            unRegisterSensorManagerListeners();
            unRegisterLocationChangeListener();
            System.gc();
            super.onBackPressed();

        }
    }

    /**
     * Releases the sensor and location listeners as onBackPressed does, then finishes. Without the
     * release, the static managers would stay non-null and the next screen would skip registering
     * its own listeners.
     */
    protected void finishActivity() {
        unRegisterSensorManagerListeners();
        unRegisterLocationChangeListener();
        finish();
    }

    /**
     * copterClient is a static field inherited from BaseActivity and shared across screens. It is
     * built only when absent, and only at that moment is this activity registered as its data,
     * connection and request-error listener. copterUtil is fetched again on every call.
     */
    private void initCopterClient() {
        copterUtil = CopterUtil.newInstance();
        if (copterClient == null) {
            LogUtils.d("实例化 CopterClient");
            copterClient = new CopterClient(this);
            copterClient.SetOnDataReceiveEvent(this);
            copterClient.addCopterConnectionListener(this);
            copterClient.setOnRequstErrorListener(this);

        }
    }

    /**
     * Resets per-session flags and starts the 50 ms ProcessingThread only when none is marked
     * running. rtlSay is kept while flying so the low-battery return warning is not repeated
     * mid-flight.
     */
    protected void initProcessingThread() {
        landSay = false;
        if (!isFlying) {
            rtlSay = false;//返航时间
        }
        isSetChannel = false;//控制中立
        connectCopterFlag = false;//飞机连接
        isLowBatteryRtl = false;
        if (!processingFlag || processingThread == null) {
            processingFlag = true;
            processingThread = new ProcessingThread();
            processingThread.start();
        }
    }

    /**
     * Clearing the flag ends ProcessingThread's loop after its current 50 ms sleep. The thread is
     * neither interrupted nor joined.
     */
    protected void destroyProcessingThread() {
        processingFlag = false;
        processingThread = null;
    }

    /**
     * sensorManager is static, so while one screen holds it, later screens skip this setup. Sensor
     * fusion starts in FUSION mode, and the three sensors are registered at game rate.
     */
    protected void initSensor() {
        if (sensorManager == null && !(this instanceof FeatureActivity)) {
            LogUtils.d("initSensor 传感器=============");
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            sensorFusion = new SensorFusion();
            sensorFusion.setMode(SensorFusion.Mode.FUSION);
            registerSensorManagerListeners();
        }
    }

    /**
     * Requires sensorManager to be set first, as initSensor does. Magnetometer accuracy reports
     * from this registration drive onAccuracyChanged and the figure-eight calibration dialog.
     */
    public void registerSensorManagerListeners() {
        LogUtils.d("registerSensorManagerListeners 传感器========");
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

    //注销传感器
    protected void unRegisterSensorManagerListeners() {
        LogUtils.d("unregisterListener 传感器=====");
        // Clears the sensorFusion data and nulls both statics so the next initSensor starts over.
        // A second call finds sensorManager null and does nothing.
        if (sensorManager != null) {
            LogUtils.d("unregisterListener 传感器");
            sensorManager.unregisterListener(this);
            if (sensorFusion != null) {
                sensorFusion.clearData();
                sensorFusion = null;
            }
            sensorManager = null;
        }
    }

    /**
     * Dialog offering to open the system location settings, reached from follow when the GPS
     * provider is off. Declining just closes it.
     */
    private void OpenGPS() {
        AlertDialog.Builder builder = new AlertDialog.Builder(GhostBaseActivity.this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getString(R.string.setting_page_prompt_text));
        builder.setMessage(getString(R.string.pls_open_the_gps_text));
        builder.setPositiveButton(getString(R.string.go_to_open_the_gps_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 0);
            }
        });
        builder.setNegativeButton(getString(R.string.not_open_the_gps_text), null);
        builder.show();
    }

    /**
     * Keeps phoneLocation in raw GPS coordinates for follow and setMapType. The map receives a
     * version converted by MapUtil.AntiLatLng, in longitude,latitude order. FeatureActivity never
     * tracks the phone.
     */
    protected void updateMapLocation(Location location) {
        if (!(this instanceof FeatureActivity) && location != null) {
            phoneLocation = new LatLng(location.getLatitude(), location.getLongitude());

            MapUtil mapUtil = MapUtil.getInstance();
            if (mapUtil != null && phoneLocation != null) {
                LatLng mapPhoneLocation = MapUtil.getInstance().AntiLatLng(phoneLocation);
                String message = getMessage("showmylocation", mapPhoneLocation.longitude + "," + mapPhoneLocation.latitude, true);
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, message));

            }
        }
    }

    /**
     * Replays the stored settings and the current link, mode, recording and takeoff-point state
     * into the web page, each as its own page message.
     */
    protected void initSetting() {
        if (copterSetting != null) {
            //距离单位
            switch (copterSetting.getUnit()) {
                case Meter:
                    //米
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", "0", true)));
                    break;
                case Kilometer:
                    //千米
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", "1", true)));
                    break;
                case Foot:
                    //英尺
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmeasure", "2", true)));
                    break;
            }
            //蓝牙连接
            if (!isConnectBluetooth()) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
            }
            //云台俯仰	 ScrollBar,Glasses
            switch (copterSetting.getGimbalPitch()) {
                case ScrollBar:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "1", true)));
                    break;
                case Glasses:
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalpitch", "0", true)));
                    break;
                default:
                    break;
            }
        }
        // When armed but not flying, the page shows NORMAL rather than the reported mode.
        if (CopterClient.armed) {
            if (isFlying) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", CopterClient.mode.getValue() + "", true)));
            } else {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", FlightMode.NORMAL.getValue() + "", true)));
            }
        }
        if (BaseActivity.isConnectBluetooth()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
        }

        if (photoMode) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("photoMode", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("photoMode", "0", true)));
        }
        //显示起飞点坐标
        LatLng cacheTakeoffLocation = LatLng.getTakeoffLocation();
        // Takeoff point cached by a successful unlock, converted for the map and sent as the
        // copter position.
        if (cacheTakeoffLocation != null) {
            mapLocation = MapUtil.getInstance().AntiLatLng(cacheTakeoffLocation);
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("getlnglat", mapLocation.longitude + "," + mapLocation.latitude, true)));


        }

        // With Bluetooth up and not flying, the page gets unconnected(0) when the copter link is
        // down and connectsuccess otherwise, including when copterClient is null.
        if (!isFlying && isConnectBluetooth()) {
            if (copterClient != null && !copterClient.isCopterConnected()) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
            } else {

                /**
                 * 蓝牙打开，在地图界面进行连接
                 */
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("connectsuccess", "", true)));
            }

        }
    }

    protected void canExecute() {
        if (isLowBattery) {
        }
    }

    @Override
    public void connect(String mac) {
    }

    @Override
    public void Reconnect(String mac) {
    }

    @Override
    public void Disconnect() {
    }

    /**
     * Disarms only when connected. isShowLock is set first so that the next disarmed heartbeat
     * runs the landing wrap-up, and the urgent-loiter flag is cleared. The outcome is only spoken.
     */
    @Override
    public void lock() {
        if (copterClient.isCopterConnected()) {
            cleanMode();
            isShowLock = true;
            AvatarThread.isUrgentLoiter = false;
            copterClient.doARM(false, new OnSdkCallback() {
                @Override
                public void onSuccess() {
                    VoiceUtil.getInstance().speak(getString(R.string.speak_lock_text));
                }

                @Override
                public void onFailure() {
                    VoiceUtil.getInstance().speak(getString(R.string.speak_lock_failed_text));
                }
            });
        }
    }

    /**
     * Chooses the takeoff check by firmware. A known version at or above 12288 and above
     * HDOP_VERSION_CODE needs canTakeoff from sysStatus. A known version from 12288 to 12290 needs
     * more than 11 satellites, and an unknown or lower version needs more than 5. For example,
     * firmware 12289 with 11 satellites is refused with the GPS warning, while 12 satellites start
     * the countdown.
     */
    @Override
    public void takeOff() {
        if (copterClient.isCopterConnected()) {
            if (!StringUtil.isBlank(firmwareVersion) && !(firmwareVersionValue < 12288)) {
                boolean flag = isSupportHDOP(firmwareVersionValue);//HDOP_VERSION_CODE
                if (flag) {
                    if (canTakeoff) {
                        takeOffProcessing();
                    } else {
                        can_not_takeOff();
                    }
                } else {//老版本
                    if (CopterClient.satellites > 11) {
                        takeOffProcessing();
                    } else {//GPS星数不够，提示“GPS信号不够,不能起飞”
                        VoiceUtil.getInstance().speak(getString(R.string.can_not_takeoff_gps_is_not_enough));
                    }
                }
            } else {//之前版本
                if (CopterClient.satellites > 5) {
                    takeOffProcessing();
                } else {//GPS星数不够，提示“GPS信号不够,不能起飞”
                    VoiceUtil.getInstance().speak(getString(R.string.can_not_takeoff_gps_is_not_enough));
                }
            }
        }
    }

    /**
     * Refusal for HDOP-capable firmware: speaks the weak-GPS warning and asks the page to show its
     * bad-HDOP notice.
     */
    private void can_not_takeOff() {
        //hdop值大，不能起飞
        VoiceUtil.getInstance().speak(getString(R.string.can_not_takeoff_gps_is_not_enough));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("show_hdop_bad", "1", true)));
    }

    private boolean isIndoor() {
        if (copterSetting == null) return false;
        return copterSetting.getManualMode() == CopterSetting.ManualMode.Indoor;
    }

    /**
     * Starts at most one countdown. The thread speaks 3, 2, 1 about 1.1 s apart, as digits in
     * Chinese and English words otherwise. On the pass where countTime is 1 it stops the loop,
     * resets the distance display, sends takeoff and sets isFlying. The countdown call tells the
     * page at once.
     */
    private void takeOffProcessing() {
        if (!reciprocalFlag) {
            countTime = 3;
            reciprocalFlag = true;
            // 倒数三秒后起飞
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (reciprocalFlag) {
                        if (VoiceUtil.getInstance().isChinese()) {
                            VoiceUtil.getInstance().speak(countTime + "");
                        } else {
                            if (countTime == 3) {
                                VoiceUtil.getInstance().speak("three");
                            } else if (countTime == 2) {
                                VoiceUtil.getInstance().speak("two");
                            } else {
                                VoiceUtil.getInstance().speak("one");
                            }

                        }

                        // Checked after speaking, so "one" is heard just before takeoff is sent.
                        // Clearing reciprocalFlag here ends the loop after the following sleep and
                        // lets a later countdown start.
                        if (countTime <= 1) {
                            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showdistance", "0", true)));
                            reciprocalFlag = false;
                            copterClient.takeoff(new OnTakeOffFinish() {
                                @Override
                                public void onSuccess() {
                                    //起飞成功
                                    takeoffSuccess();
                                }

                                @Override
                                public void onFailure() {
                                    //起飞失败
                                    takeoffFailed();
                                }

                                @Override
                                public void onFinish() {
                                    takeoffFinish();
                                }
                            });
                            isFlying = true;
                        }
                        countTime--;

                        try {
                            Thread.sleep(1100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }).start();
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("countdown", "", true)));


        }
    }

    /**
     * Success handler shared by the countdown and newTakeoff paths. StandardActivity also gets
     * showFlyLeft, and the page shows the auto-takeoff label as a quoted string. isTakeoffFinish
     * goes false so heartbeat leaves that label in place, and the flight statistics in data start
     * from zero.
     */
    private void takeoffSuccess() {
        if (this instanceof StandardActivity) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showFlyLeft", "", true)));
        }

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showdistance", "0", true)));
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setModeName", getString(R.string.auto_takeoff_text), false)));

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideCopterUpdown", "", true)));
        reciprocalFlag = false;


        isTakeoffFinish = false;
        isFlying = true;
        data.cleanData();

    }

    /**
     * Speaks the failure and, only when not flying, re-arms the GPS search prompts through
     * initTakeoffFlag.
     */
    private void takeoffFailed() {
        //起飞失败
        VoiceUtil.getInstance().speak(getString(R.string.speak_takeoff_failure));
        initTakeoffFlag();
    }

    private void takeoffFinish() {
        isTakeoffFinish = true;
    }

    /**
     * Cancels follow mode first so its centred sticks are restored, then requests RTL; the second
     * setMode argument is false only on AvatarActivity. The spoken confirmation is skipped when
     * the client is already in a low-battery landing.
     */
    @Override
    public void RTL() {
        if (copterClient.isCopterConnected()) {
            closeFollowMe();
            copterClient.setMode(FlightMode.RTL, !(this instanceof AvatarActivity));
            if (!copterClient.isLowBatteryLand()) {
                VoiceUtil.getInstance().speak(getString(R.string.speak_click_rtl_text));
            }
            setTakeoffFinish();
        }
    }

    /**
     * Ends the takeoff phase for heartbeat's mode display, but only while flying.
     */
    private void setTakeoffFinish() {
        if (isFlying) {
            isTakeoffFinish = true;
        }
    }

    /**
     * Besides switching to LOITER, a flying copter gets throttle output 1500, the centre value
     * that setChannel also uses for its deadband.
     */
    @Override
    public void Loiter() {
        if (copterClient.isCopterConnected()) {
            closeFollowMe();
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
            if (isFlying) {
                CopterClient.ch3out = 1500;
            }
            setTakeoffFinish();
        }
    }

    @Override
    public void setLoiter() {
        if (copterClient.isCopterConnected()) {
            closeFollowMe();//如果进行伴飞，就取消伴飞
            setTakeoffFinish();
            // Unlike RTL and Loiter, AvatarActivity passes true here when ProcessingThread is not
            // running.
            copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity) || !processingFlag);
        }
    }

    @Override
    public void Land() {
        if (copterClient.isCopterConnected()) {
            closeFollowMe();//如果进行伴飞，就取消伴飞
            copterClient.setMode(FlightMode.LAND, !(this instanceof AvatarActivity) || !processingFlag);
            VoiceUtil.getInstance().speak(getString(R.string.speak_land_standard_text));
            setTakeoffFinish();
        }
    }

    @Override
    public void writePoints() {
    }

    @Override
    public void writeTakeOffHeight() {
    }

    @Override
    public void getPoints() {
    }

    @Override
    public void setTheHeight() {
    }

    @Override
    public void setTheYaw() {
    }

    @Override
    public void microControl() {
    }

    @Override
    public void cameraY() {
    }

    @Override
    public void cameraX() {
    }

    /**
     * Skipped during a low-battery landing or return, when disconnected, or for a null point.
     * Follow is cancelled next, but nothing is sent while targetAlt is 0 or less. The point goes
     * through MapUtil.OrgLatLng and is sent five times back to back at targetAlt, followed by one
     * spoken confirmation.
     */
    @Override
    public void flyTo(LatLng latLng) {
        if (!copterClient.isLowBatteryLand() && !copterClient.isLowBatteryRTL() && copterClient.isCopterConnected() && latLng != null) {
            closeFollowMe();//如果进行伴飞，就取消伴飞
            LatLng baiduLatLng = MapUtil.getInstance().OrgLatLng(latLng);

            if (targetAlt > 0) {
                for (int i = 0; i < 5; i++) {
                    copterClient.FlyTo(baiduLatLng.latitude, baiduLatLng.longitude, targetAlt);
                }
                VoiceUtil.getInstance().speak(getString(R.string.speak_command_text));
            }
        }
    }

    /**
     * Runs for every heartbeat from the client and drives the version polling. readVersion at the
     * start and readBlVersion at the end each spend one request per heartbeat until answered. The
     * GPS-mode flag is pushed to the page each time.
     */
    @Override
    public void heartbeat(FlightMode mode, boolean b) {
        readVersion();
        // Until all six pitch and roll rate PID values are in readPidMap, any missing pitch values
        // are queued on ParameterThread for reading. Once all six are present, READ_PID_DONE is
        // posted and the check stops. An interrupt is printed and skips only this round.
        if (readPID) {
            if (readPidMap == null) {
                readPidMap = CopterSettingFragment.CopterInfo.getReadMap();
            }
            try {
                if (readPidMap.get("RATE_PIT_D") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_D"));
                }
                if (readPidMap.get("RATE_PIT_I") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_I"));
                }
                if (readPidMap.get("RATE_PIT_P") == null) {
                    ParameterThread.Parameter_queue.put(new Parameter(Parameter.Type.READ_PARAMETER, "RATE_PIT_P"));
                }
                if (readPidMap.get("RATE_PIT_D") != null && readPidMap.get("RATE_PIT_I") != null
                        && readPidMap.get("RATE_PIT_P") != null && readPidMap.get("RATE_RLL_D") != null &&
                        readPidMap.get("RATE_RLL_I") != null && readPidMap.get("RATE_RLL_P") != null) {
                    readPID = false;
                    EventBus.getDefault().post(new MessageEvent(EventType.READ_PID_DONE));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // While armed, the mode goes into the telemetry record and currentMode. isShowLock is set
        // so that the first later disarmed heartbeat runs the landing wrap-up exactly once.
        if (CopterClient.armed) {
            dataEh.Mode = (byte) (mode.getValue());
            isForceNormalMode = false;
            currentMode = mode;
            // During unLock, isArming is true while the copter reports ALT_HOLD, so the mode
            // display is held back until unlock finishes or the mode changes. After that, the mode
            // shows only once flying and past the takeoff phase.
            if (!isArming || currentMode != FlightMode.ALT_HOLD) {
                isArming = false;
                if (isFlying && isTakeoffFinish) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", mode.getValue() + "", true)));
                }


            }
            if (mode != null && (mode == FlightMode.LAND || mode == FlightMode.RTL)) {
                closeFollowMe();
            }
            isShowLock = true;

        } else {
            // Landing wrap-up: clears the mode and the takeoff point, tells the page, speaks, and
            // uploads this flight's distance, time and height. It then marks not flying and resets
            // the low-battery return state. Setting isShowLock to false prevents a second run
            // until the next armed heartbeat.
            if (isShowLock) {
                cleanMode();
                takeoffLatLng = null;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("lockevent", "", true)));
                isShowLock = false;
                VoiceUtil.getInstance().speak(getString(R.string.speak_lock_text));
                int distance = data.getFly_distance();
                int time = data.getFly_time();
                int height = data.getFly_height();
                updateCopterData(distance, time, height);
                isFlying = false;
                EventBus.getDefault().post(new MessageEvent(EventType.CANCEL_LOITER));
                initTakeoffFlag();
                isLowBatteryRtl = false;


                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));

                // When the GPS mode has been switched, the last copter position is saved so that
                // setMapType can centre the next map on it.
                if (GhostBaseActivity.copterClient.isAlreadyChangeGpsMode()) {
                    double lat = CopterClient.CopterLat;
                    double lng = CopterClient.CopterLng;
                    PreferenceUtil.putString(GhostBaseActivity.COPTER_LAST_LAT_KEY, "" + lat);
                    PreferenceUtil.putString(GhostBaseActivity.COPTER_LAST_LNG_KEY, "" + lng);
                }
            }
        }

        readBlVersion();
        if (GhostBaseActivity.copterClient.isAlreadyChangeGpsMode()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGps", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setGps", "0", true)));
        }
    }

    /**
     * Warns once the margin between remaining flight time and return time drops under 30, outside
     * RTL. For example, remaining 100 and return 75 leave 25, so the page and the voice warn.
     * rtlSay then blocks repeats from sysStatus.
     */
    private void autoRTL() {
        //剩余飞行时间与返航时间之差低于30秒时，就提示飞机即将自动返航
        if (CopterClient.remaining_flight_time - CopterClient.return_flight_time < 30 && CopterClient.mode != FlightMode.RTL) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("show_rtl_tip", "", true)));
            VoiceUtil.getInstance().speak(getString(R.string.low_battery_will_return_home_in_30_seconds));
            rtlSay = true;
        }
    }

    /**
     * Called on each heartbeat. With readTimeOut at 10 it sends ten FIRMWARE_VERSION requests,
     * then stops polling on the eleventh call. The failure event is posted only if the BL_NUM
     * counter has also run out. A reply through getParamValue stops the polling sooner.
     */
    public static void readVersion() {
        if (readVersionFlag) {
            if (readTimeOut <= 0) {
                if (readBlTimeOut <= 0) {
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_FAILED));
                }
                readVersionFlag = false;
            } else {
                copterClient.request_read("FIRMWARE_VERSION");
            }
            readTimeOut--;
        }
    }

    /**
     * Mirror of readVersion for BL_NUM. Each one gives up on its own, but the failure event waits
     * until both counters are spent.
     */
    public static void readBlVersion() {
        if (readBlVersionFlag) {
            if (readBlTimeOut <= 0) {
                if (readTimeOut <= 0) {
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_FAILED));
                }
                readBlVersionFlag = false;
            } else {
                copterClient.request_read("BL_NUM");
            }
            readBlTimeOut--;
        }
    }

    //上传飞行数据
    protected void updateCopterData(final int distance, final int time, final int height) {
        // Upload is skipped without a logged-in user id. The three totals are packed into one
        // value by AuthCodeUtil.authCode and sent with the id. On failure they are kept locally
        // instead.
        final UserBean user = UserBean.getUser();
        if (user == null || StringUtil.isBlank(user.getSimpleId())) {
            return;
        }
        RequestParams params = new RequestParams();
        String code = AuthCodeUtil.authCode("" + distance, "" + time, "" + height);
        params.addBodyParameter(getString(R.string.params_keys), code);
        params.addBodyParameter("id", user.getSimpleId());
        EhHttpUtils.post(PropertiesUtils.SET_FLIGHT_TOTAL_URL.value(), params, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                LogUtils.d("上传飞行数据成功-" + result);
            }

            @Override
            public void onFailure(HttpException error, String info) {
                LogUtils.d("上传飞行数据失败-" + info);
                updateFailedCopterData(distance, time, height);
            }
        });
    }

    /**
     * Records the failed upload, then adds this flight to the locally stored totals and publishes
     * them. For example, a stored distance of 500 and a 120 m flight give 620. If any stored value
     * is missing or not a number, parseInt throws and all three stored totals count as 0.
     */
    private void updateFailedCopterData(int distance, int time, int height) {
        CopterData.writeUpdateFailedData(distance, time, height);
        Map<String, String> map = CopterData.getLocalCopterData();
        if (map == null) {
            map = new HashMap<String, String>();
        }
        int localDistance = 0;
        int localSeconds = 0;
        int localHeight = 0;
        try {
            localDistance = Integer.parseInt(map.get("distance"));
            localSeconds = Integer.parseInt(map.get("seconds"));
            localHeight = Integer.parseInt(map.get("height"));
        } catch (NumberFormatException e) {
            localDistance = 0;
            localSeconds = 0;
        }
        map.put("distance", "" + (distance + localDistance));
        map.put("seconds", "" + (time + localSeconds));
        map.put("height", "" + (height + localHeight));
        data.setCopterData(map);
        EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, map));
    }

    protected void cleanMode() {
        currentMode = null;
    }

    protected void setGimbalheading() {
        switch (copterSetting.getGimbalType()) {
            case Triaxial:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalheading", "1", true)));
                break;
            case Biaxial:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setgimbalheading", "0", true)));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the javascript call the page runs. isNum true gives a bare argument, so setHdop with
     * arg 1 becomes javascript:setHdop(1). isNum false quotes it, so showSearched with an empty
     * arg becomes javascript:showSearched(''). The shared static builder is used under the lock.
     */
    protected String getMessage(String method, String arg, boolean isNum) {
        lock.lock();
        try {
            builder.setLength(0);
            builder.append("javascript:");
            if (isNum) {
                builder.append(method).append("(").append(arg).append(")");
            } else {
                builder.append(method).append("('").append(arg).append("')");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        return builder.toString();
    }

    /**
     * Battery percent vb is battery_remaining unless that is 255, in which case copterUtil derives
     * it from the voltage. The page gets a fraction (45 becomes 0.45), and the telemetry record
     * gets the whole percent as a byte.
     */
    @Override
    public void sysStatus(float voltage, int battery_remaining, long sensors_health) {
        double vb;
        if (battery_remaining != 255) {
            vb = battery_remaining;
        } else {
            vb = copterUtil.getBatteryPercent(voltage);
        }
        // Spoken battery warnings need isSay, less than 30 percent, and more than 60 000 ms since
        // the last warning.
        if (isSay && (vb < 30) && (System.currentTimeMillis() - speakBatteryTime) > 1 * 60 * 1000) {
            String str = getString(R.string.speak_current_battery_text);
            VoiceUtil.getInstance().speak(String.format(str, "" + (int) vb));
            speakBatteryTime = System.currentTimeMillis();
        }

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showbattery", vb / 100 + "", true)));
        dataEh.Battery = (byte) ((int) vb);
        // Bit 0x10000000 of sensors_health sets isLowBattery, which unLock, unLockandTakeoff and
        // newTakeoff check before arming.
        if ((sensors_health & 0x10000000) == 0x10000000) {
            isLowBattery = true;
        } else {
            isLowBattery = false;
        }
        // 0x2f is the five bits tested below combined: gyro 0x01, accelerometer 0x02, compass
        // 0x04, barometer 0x08 and GPS 0x20. If any is missing, isHealth goes false and a message
        // is shown for each missing bit on every status report.
        if ((sensors_health & 0x2f) == 0x2f) {
            isHealth = true;
        } else {
            String message;
            isHealth = false;
            //Gyro
            if ((sensors_health & 0x01) != 0x01) {
                //陀螺仪不正常
                message = getString(R.string.Gyroscope_not_working_text);
                showCopterMessage(message);
            }
            if ((sensors_health & 0x02) != 0x02) {
                //加速度计不正常
                message = getString(R.string.Accelerometer_not_working_text);
                showCopterMessage(message);
            }
            if ((sensors_health & 0x04) != 0x04) {
                //地磁不正常
                message = getString(R.string.Compass_not_working_text);
                showCopterMessage(message);
            }
            if ((sensors_health & 0x08) != 0x08) {
                //气压计不正常
                message = getString(R.string.Barometer_not_working_text);
                showCopterMessage(message);
            }
            if ((sensors_health & 0x20) != 0x20) {
                //gps不正常
                message = getString(R.string.GPS_not_working_text);
                showCopterMessage(message);
            }
        }

        // While flying, bit 0x08000000 during RTL starts the low-battery return handling once,
        // guarded by isLowBatteryRtl. A toast and the voice announce it, and new-takeoff firmware
        // gets the push-to-land button.
        if (isFlying && (sensors_health & 0x08000000) == 0x08000000) {
            if (CopterClient.mode == FlightMode.RTL && !isLowBatteryRtl) {
                isLowBatteryRtl = true;
                EventBus.getDefault().post(new MessageEvent(EventType.CANCEL_LOITER));
                String str = getString(R.string.speak_rtl_text);
                ToastUtil.showShortToast(getApplicationContext(), str);
                VoiceUtil.getInstance().speak(str);
                rtlSayTime = System.currentTimeMillis();
                //一键降落
                if (isSupportNewTakeoff(firmwareVersionValue)) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showPushBtn", "", true)));
                }
            }
        }

        // While flying in LAND with the low-battery bit set, the push button is hidden unless the
        // GPS mode was switched. The landing announcement is spoken once per processing session,
        // because only initProcessingThread resets landSay.
        if (isFlying && (sensors_health & 0x10000000) == 0x10000000 && CopterClient.mode == FlightMode.LAND) {
            if (!copterClient.isAlreadyChangeGpsMode()) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
            }

            if (!landSay) {
                EventBus.getDefault().post(new MessageEvent(EventType.CANCEL_LOITER));
                VoiceUtil.getInstance().speak(getString(R.string.speak_land_standard_text));
                landSay = true;
            }
        }
        // canTakeoff comes from bit 0x100 only on firmware above HDOP_VERSION_CODE. With no
        // version or older firmware it stays false, and Ghost1Hdop judges the signal by satellite
        // count instead.
        if (firmwareVersion == null) {
            canTakeoff = false;
            Ghost1Hdop();
        } else {
            //HDOP_VERSION_CODE
            boolean flag = isSupportHDOP(firmwareVersionValue);
            if (flag) {
                if ((sensors_health & 0x00000100) == 0x00000100) {
                    canTakeoff = true;
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setHdop", "1", true)));

                    // showSearched appears once when the signal becomes good. showSearching
                    // appears the first time the signal is poor and clears isShowSearched, so a
                    // later good signal shows searched again. Both prompts need disarmed state and
                    // youcansetexceptmap, and initTakeoffFlag re-arms them when not flying.
                    if (!isShowSearched && youcansetexceptmap && !CopterClient.armed) {
                        //显示信号已搜索到
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showSearched", "", false)));

                        isShowSearched = true;
                    }
                } else {
                    canTakeoff = false;
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setHdop", "0", true)));

                    if (!showSearching && youcansetexceptmap && !CopterClient.armed) {
                        isShowSearched = false;
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showSearching", "", false)));

                        showSearching = true;
                    }
                }
            } else {
                canTakeoff = false;
                Ghost1Hdop();
            }

        }

        //剩余飞行时间与返航时间之差低于30秒时，就提示飞机即将自动返航
        if (!rtlSay && isFlying && !StringUtil.isBlank(firmwareVersion) && !(firmwareVersionValue < 12288) && !copterClient.isLowBatteryLand()) {
            // The low-battery return warning is checked only while flying, with firmware at or
            // above 12288, outside a low-battery landing, and until rtlSay is set.
            autoRTL();
        }

    }

    /**
     * Signal check used when HDOP is unavailable. Six or more satellites count as good and send
     * setHdop(1); fewer send setHdop(0). The one-shot prompts behave as in sysStatus.
     */
    private void Ghost1Hdop() {
        if (CopterClient.satellites >= 6) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setHdop", "1", true)));
            if (!isShowSearched && youcansetexceptmap && !CopterClient.armed) {
                //显示信号已搜索到
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showSearched", "", false)));

                isShowSearched = true;
            }
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setHdop", "0", true)));
            if (!showSearching && youcansetexceptmap && !CopterClient.armed) {
                isShowSearched = false;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showSearching", "", false)));
                showSearching = true;
            }
        }
    }

    /**
     * Passes the text to the page function lock_connect as a quoted argument. sendMessage drops it
     * if the text holds characters outside its allowed set.
     */
    protected void showCopterMessage(String message) {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("lock_connect", message, false)));
    }

    private void WriteParam() {
        if (firmwareVersionValue != 0f && WRITE_PARAM > firmwareVersionValue && !isWriteParam) {
            isWriteParam = true;
            copterClient.checkCopterParam(new OnSdkCallback() {
                @Override
                public void onSuccess() {
                    System.out.println("WriteParam success..");
                }

                @Override
                public void onFailure() {
                    isWriteParam = false;
                }
            });
        }
    }

    /**
     * 版本是否需要升级，版本号如：1.0.1
     */
    private boolean compareVersion(String v1, String v2) {
        boolean result = false;

        if (StringUtil.isBlank(v1) || StringUtil.isBlank(v2) || !v1.contains(".") || !v2.contains(".")) {
            return result;
        }

        String s = v1.replaceAll("\\.", "");
        String s1 = v2.replaceAll("\\.", "");

        if (isNumeric(s) && isNumeric(s1)) {
            try {
                int i_v1 = Integer.parseInt(s);
                int i_v2 = Integer.parseInt(s1);

                if (i_v2 >= i_v1) {
                    result = true;
                }

            } catch (NumberFormatException e) {
                LogUtils.e(e.getMessage());
            }
        }
        return result;
    }

    /**
     * 新版起飞
     */
    protected boolean isSupportNewTakeoff(float value) {
        // Firmware values from 12545 up support the new takeoff. A value of 0, as after
        // cleanFirmwareVersion, never does.
        return NEW_NULOCK_VERSION_CODE <= value;
    }


    /**
     * 是否支持HDOP
     */
    protected boolean isSupportHDOP(float value) {
        // The comparison is strict: 12290 is not HDOP-capable, 12291 is.
        return HDOP_VERSION_CODE < value;
    }

    public boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * Every GPS report updates the satellite display and refreshes CopterLatLng from
     * CopterClient's static coordinates rather than from the lng and lat arguments. The report
     * then feeds the map, the distance display and the flight distance total.
     */
    @Override
    public void gpsStatus(double lng, double lat, int inBear, int satellite) {
        //显示gps信号的强弱

        this.satellite = satellite;

        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showsatellite", satellite + "", true)));

        //初始化飞机位置
        if (CopterLatLng == null) {
            CopterLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
        } else {
            CopterLatLng.latitude = CopterClient.CopterLat;
            CopterLatLng.longitude = CopterClient.CopterLng;
        }


        // The map position is updated only for a non-zero fix with 6 or more satellites, and sent
        // at most once per second.
        if (lng != 0 && lat != 0 && satellite >= 6) {
            if (copterLocation == null) {

                copterLocation = new LatLng(lng, lat);
            } else {
                copterLocation.latitude = lng;
                copterLocation.longitude = lat;
            }
            if ((System.currentTimeMillis() - sendCopterTime) > 1000) {
                mapLocation = MapUtil.getInstance().AntiLatLng(copterLocation);
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("getlnglat", mapLocation.longitude + "," + mapLocation.latitude, true)));
                sendCopterTime = System.currentTimeMillis();
            }
        }
        if (CopterClient.armed) {
            dataEh.Latitude = (float) (CopterClient.CopterLat);
            dataEh.Longitude = (float) (CopterClient.CopterLng);
            dataEh.Satellite = (byte) satellite;


            // Distance from home prefers the client's flight_distance. Otherwise it is measured
            // from the unlock point, reduced by 12, and shown only within 0 to 9999. For example,
            // 40 m gives 28, while 8 m gives -4 and is not shown.
            if (CopterClient.flight_distance > 0) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showdistance", CopterClient.flight_distance + "", true)));
                dataEh.Distance = CopterClient.flight_distance;
            } else if (satellite >= 6 && takeoffLatLng != null) {
                int i1 = (int) copterUtil.CalcDistance(takeoffLatLng, CopterLatLng);
                int distance = i1 - 12;
                if ((distance < 10000) && (distance >= 0)) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showdistance", distance + "", true)));
                    dataEh.Distance = distance;
                }
            }
        }


        // Flight distance counts only armed reports with 6 or more satellites. The first such
        // report just moves gpsNum from 0 to 1, the second stores the start point, and each later
        // one adds the distance from the previous point; hops of 3 m and 4 m add 7. CopterLatLng
        // is always set above, so the else branch runs only while gpsNum is 0.
        if (satellite >= 6 && CopterClient.armed) {
            if (CopterLatLng != null && gpsNum > 0) {
                if (gpsNum == 1) {
                    prevLatLng.longitude = CopterLatLng.longitude;
                    prevLatLng.latitude = CopterLatLng.latitude;
                } else {
                    int d = (int) copterUtil.CalcDistance(prevLatLng, CopterLatLng);
                    if (d > 0) {
                        data.setFly_distance(data.getFly_distance() + d);
                    }
                    prevLatLng.longitude = CopterLatLng.longitude;
                    prevLatLng.latitude = CopterLatLng.latitude;
                }
                gpsNum = 2;
            } else {
                gpsNum++;
            }
        }
    }

    /**
     * Converts the takeoff point for the map and draws it. pTakeoffPosition keeps the converted
     * value.
     */
    private void showTakeoffLocation(LatLng takeOffLatLng) {
        pTakeoffPosition = MapUtil.getInstance().AntiLatLng(takeOffLatLng);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showtakeoffpoint", pTakeoffPosition.longitude + "," + pTakeoffPosition.latitude, true)));

    }

    /**
     * Sends pitch, roll and heading in that order on every report, for example
     * javascript:copter_3d(1.5,-2.0,90.0). It also keeps the heading for headless control.
     */
    @Override
    public void attitude(float roll, float pitch, float inBear) {
        attitudeBuilder.setLength(0);
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("copter_3d", attitudeBuilder.append(pitch).append(",").append(roll).append(",").append(inBear).toString(), true)));
        copterInBear = inBear;

        if (CopterClient.armed) {
            dataEh.Roll = roll;
            dataEh.Pitch = pitch;
            dataEh.Yaw = inBear;
        }


        // 发送心跳包
        if ((System.currentTimeMillis() - heartbeatTime) > 1000) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setheartbeat", "", true)));
            heartbeatTime = System.currentTimeMillis();


            // About once per second this also sends setheartbeat and recomputes isFlying from
            // throttle: above 5 counts as flying, 5 or less does not. This overrides what takeoff
            // or setChannel set.
            if (CopterClient.throttle > 5) {
                isFlying = true;
            } else {
                isFlying = false;
            }
        }
    }

    /**
     * Speed and height are shown only while armed. The highest altitude seen is kept in data for
     * the flight summary.
     */
    @Override
    public void hudInfo(float arg0, float speed, float alt, float arg3, int arg4, int arg5) {
        if (CopterClient.mode != FlightMode.GUIDED) {
            targetAlt = CopterClient.alt;
        }

        if (CopterClient.armed) {

            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showspeed", speed + "", true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showheight", alt + "", true)));

            if (CopterClient.armed) {
                dataEh.Speed = (byte) ((int) speed);
                dataEh.Altitude = (int) (alt);
                if (data.getFly_height() < alt) {
                    data.setFly_height((int) alt);
                }
            }

            // At altitude 20 or below, throttle output is raised to at least 1350. This is the
            // same floor that setChannel's low-altitude scaling reaches at full stick down.
            if (alt <= 20 && CopterClient.ch3out < 1350) {
                CopterClient.ch3out = (short) 1350;
            }
        }
    }

    /**
     * After initProcessingThread clears isSetChannel, the first channel report raises ch3out to
     * the incoming throttle when that is higher. Later reports are ignored.
     */
    @Override
    public void channels(short ch1in, short ch2in, short ch3in, short ch4in, short ch5in, short ch6in, short ch7in, short ch8in) {
        if (!isSetChannel) {
            if (ch3in > CopterClient.ch3out) {
                CopterClient.ch3out = ch3in;
            }
            isSetChannel = true;
        }
    }

    @Override
    public void getWpCount(short i) {

    }

    /**
     * Waypoint replies are wrapped as WAY_POINT parameters keyed by their index and posted as
     * GET_PARAMETER.
     */
    @Override
    public void getWP(short i, Locationwp locationwp) {
        Parameter parameter = new Parameter(Parameter.Type.WAY_POINT, "" + i, locationwp);
        EventBus.getDefault().post(new MessageEvent(EventType.GET_PARAMETER, parameter));
    }

    /**
     * Follows the same pattern as RTL: cancels follow, sets ALT_HOLD, ends the takeoff phase, and
     * speaks unless a low-battery return is running.
     */
    @Override
    public void setAltHold() {
        if (copterClient.isCopterConnected()) {
            //主动定高
            closeFollowMe();
            copterClient.setMode(FlightMode.ALT_HOLD, !(this instanceof AvatarActivity));
            setTakeoffFinish();

            if (!copterClient.isLowBatteryRTL()) {
                VoiceUtil.getInstance().speak(getString(R.string.speak_AltHold_text));
            }
        }
    }

    /**
     * Stick input from the Bluetooth side; nothing happens without Bluetooth. While armed, each
     * channel accepts only 1100 to 1900. While disarmed, only ch6 and ch7 pass, with no range
     * check, and other channels are dropped.
     */
    @Override
    public void setChannel(Command.Channel channel) {
        if (channel == null || !isConnectBluetooth()) {
            return;
        }
        if (CopterClient.armed) {
            switch (channel) {
                case ch1:
                    //副翼
                    if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                        CopterClient.ch1out = (short) channel.getValue();
                    }
                    break;
                case ch2:
                    //升降
                    if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                        CopterClient.ch2out = (short) channel.getValue();
                    }
                    break;
                case ch3:
                    //油门
                    if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                        // Throttle applies only in ALT_HOLD or LOITER, and any accepted throttle
                        // value marks the copter as flying.
                        if (CopterClient.mode == FlightMode.ALT_HOLD || CopterClient.mode == FlightMode.LOITER) {
                            isFlying = true;
                            // Values from 1495 to 1505 snap to 1500, so small stick jitter around
                            // centre reads as exactly 1500.
                            if (channel.getValue() >= 1495 && channel.getValue() <= 1505) {
                                CopterClient.ch3out = 1500;
                            } else {
                                CopterClient.ch3out = ((short) (channel.getValue()));
                                int modifyValue = channel.getValue();
                                // Below altitude 20, downward stick is compressed into 1350 to
                                // 1500. For example, 1300 becomes 1500 - 150 * 200 / 400 = 1425,
                                // and 1100 becomes 1350.
                                if ((modifyValue < 1500) && (modifyValue >= 1100)) {
                                    if (CopterClient.alt < 20) {
                                        CopterClient.ch3out = (short) ((float) 1500 - 150 * ((float) (1500 - modifyValue) / 400));
                                    }
                                }
                            }
                        }
                    }
                    break;
                case ch4:
                    //偏航
                    if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                        CopterClient.ch4out = (short) (channel.getValue());
                    }
                    break;
                case ch6:
                    //拨杆
                    if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                        CopterClient.ch6out = (short) channel.getValue();
                    }
                    break;
                case ch7:
                    //云台
                    if (channel.getValue() >= 1100 && channel.getValue() <= 1900) {
                        CopterClient.ch7out = (short) channel.getValue();
                    }
                    break;
            }
        } else {
            // Switch and gimbal channels can be set while disarmed.
            if (channel == Command.Channel.ch6) {
                CopterClient.ch6out = (short) (channel.getValue());
            } else if (channel == Command.Channel.ch7) {
                CopterClient.ch7out = (short) (channel.getValue());
            }
        }

    }

    /**
     * Only a two-channel list is handled. If both values are within 1495 to 1505, the sticks are
     * centred. Otherwise ch2 as X and ch1 as Y are rotated by copterInBear - phoneInBear - 90
     * degrees; for example, copter heading 180 and phone heading 90 give 0.
     */
    @Override
    public void setChannel(List<Command.Channel> channels) {
        if (channels.size() == 2) {
            Command.Channel ch1 = channels.get(0);
            Command.Channel ch2 = channels.get(1);
            if (ch1.getValue() >= 1495 && ch1.getValue() <= 1505 && ch2.getValue() >= 1495 && ch2.getValue() <= 1505) {
                copterClient.SetChannel12(1500, 1500);

            } else {
                double noheadAngle = copterInBear - phoneInBear - 90;
                Convert_XY noheadXY = NoheadConvert(ch2.getValue(), ch1.getValue(), noheadAngle);
                copterClient.SetChannel12(noheadXY.X, noheadXY.Y);
            }

        }
    }

    /**
     * Rotates a stick offset from centre 1500 by copter_angle degrees and clamps each axis to plus
     * or minus 250. With X 1700 and Y 1500, angle 0 gives X 1700, Y 1500, and angle 90 gives X
     * 1500, Y 1300. An offset of 400 is cut to 250, giving 1750 or 1250.
     */
    protected Convert_XY NoheadConvert(int input_X, int input_Y, double copter_angle) {
        int offset_x = input_X - 1500;
        int offset_y = input_Y - 1500;

        double Hypotenuse = Math.sqrt(offset_x * offset_x + offset_y * offset_y);
        double angle_Now = copter_angle / 180 * Math.PI - Math.atan2(offset_y, offset_x);
        int temp_x = (int) (Math.cos(angle_Now) * Hypotenuse);
        int temp_y = (int) (Math.sin(angle_Now - Math.PI) * Hypotenuse);

        // Clamping is per axis, so each output stays within 1250 to 1750 even when the diagonal
        // length is larger.
        if (temp_x < (-250))
            temp_x = (-250);
        else if (temp_x > 250) {
            temp_x = 250;
        }
        if (temp_y < (-250))
            temp_y = (-250);
        else if (temp_y > 250)
            temp_y = 250;

        Convert_XY result = new Convert_XY();
        result.X = (temp_x + 1500);
        result.Y = (temp_y + 1500);
        return result;
    }

    /**
     * Stopping follow recentres the four stick channels to 1500 and updates the page. Does nothing
     * when follow is off.
     */
    protected void closeFollowMe() {
        //加入悬停停止伴飞
        if (bFollowMe) {
            bFollowMe = false;
            CopterClient.ch1out = 1500;
            CopterClient.ch2out = 1500;
            CopterClient.ch3out = 1500;
            CopterClient.ch4out = 1500;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "0", true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", CopterClient.mode.getValue() + "", true)));
        }
    }


    /**
     * Shows the unlock tip and hides it about 2 s later from a background thread.
     */
    private void showUnlockTips() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showUnlockTip", "", true)));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hideUnlockTip", "", true)));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }
        }).start();
    }

    /**
     * Refuses with a low battery. Otherwise the statistics are cleared and ArmTime is set. With 6
     * or more satellites, the current position becomes the takeoff point and is drawn. isArming
     * stays true until the arm callback, and heartbeat uses it to hold back the mode display.
     */
    @Override
    public void unLock() {
        logger.writeLog("unlock start");
        if (copterClient.isCopterConnected()) {
            if (isLowBattery) {
                String str = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(str);
                showCopterMessage(str);
                return;
            }
            data.cleanData();
            ArmTime = System.currentTimeMillis();
            if (CopterClient.satellites >= 6) {
                takeoffLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                showTakeoffLocation(takeoffLatLng);
            }
            //重置处于紧急悬停状态变量
            AvatarThread.isUrgentLoiter = false;
            isArming = true;
            copterClient.doARM(true, new OnSdkCallback() {
                @Override
                public void onSuccess() {
                    logger.writeLog(getString(R.string.speak_unlock_success));
                    // The takeoff point is cached only after a successful arm, so initSetting can
                    // redraw it later.
                    if (takeoffLatLng != null) {
                        takeoffLatLng.cacheTakeoffLocation();//写入起飞点坐标
                    }
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", FlightMode.ALT_HOLD.getValue() + "", true)));
                    isForceNormalMode = true;

                    isArming = false;

                    // The spoken success text and the unlock tip depend on whether the foreground
                    // activity is AvatarActivity, compared by class simple name through
                    // currentActivity.
                    if (StringUtil.equals(currentActivity.getClass().getSimpleName(), AvatarActivity.class.getSimpleName())) {
                        VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_success));
                        showUnlockTips();
                    } else {
                        VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_success1));
                    }
                }

                @Override
                public void onFailure() {
                    logger.writeLog(getString(R.string.speak_unlock_failure));
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_failure));
                    initTakeoffFlag();
                    isArming = false;
                }
            });
        }
        logger.writeLog("unlock end");
    }

    /**
     * Older-firmware path of newTakeoff. It runs the same arm sequence as unLock but shows NORMAL.
     * Once armed, it calls takeOff, which applies the satellite checks and the spoken countdown.
     */
    public void unLockandTakeoff() {
        logger.writeLog("unlock start");
        if (copterClient.isCopterConnected()) {
            if (isLowBattery) {
                String str = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(str);
                showCopterMessage(str);
                return;
            }
            data.cleanData();
            ArmTime = System.currentTimeMillis();
            if (CopterClient.satellites >= 6) {
                takeoffLatLng = new LatLng(CopterClient.CopterLat, CopterClient.CopterLng);
                showTakeoffLocation(takeoffLatLng);
            }
            //重置处于紧急悬停状态变量
            AvatarThread.isUrgentLoiter = false;
            isArming = true;
            copterClient.doARM(true, new OnSdkCallback() {
                @Override
                public void onSuccess() {
                    logger.writeLog(getString(R.string.speak_unlock_success));
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_success));
                    if (takeoffLatLng != null) {
                        takeoffLatLng.cacheTakeoffLocation();//写入起飞点坐标
                    }
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", FlightMode.NORMAL.getValue() + "", true)));
                    isForceNormalMode = true;

                    isArming = false;
                    takeOff();
                }

                @Override
                public void onFailure() {
                    logger.writeLog(getString(R.string.speak_unlock_failure));
                    VoiceUtil.getInstance().speak(getString(R.string.speak_unlock_failure));
                    initTakeoffFlag();
                    isArming = false;
                }
            });
        }
        logger.writeLog("unlock end");
    }

    /**
     * Parses a command URL: the command_key text is removed, anything after a single '?' is parsed
     * as query parameters, and the rest must be a Command constant name, or null is returned. For
     * flyto, lat and lng become the target point. Command constants are enum singletons, so args
     * and channel values stay on the shared constant between calls.
     */
    protected Command getCommand(String input) {
        Command command = null;
        if (StringUtil.isBlank(input)) {
            return command;
        }
        String key = getString(R.string.command_key);
        if (!input.contains(key)) {
            return command;
        }
        String commandText = input.replace(key, "");
        String[] urlRequest = null;
        // More than one '?' yields more than two parts, so the name keeps its query text and no
        // constant matches.
        if (commandText.indexOf("?") != -1) {
            urlRequest = commandText.split("[?]");
        }
        if (urlRequest != null && urlRequest.length == 2) {
            //去掉参数部分，只保留命令名
            commandText = urlRequest[0];
        }

        // EnumUtils.getEnum returns null for unknown names instead of throwing.
        command = EnumUtils.getEnum(Command.class, commandText);
        if (command == null) {
            return null;
        }

        if (command == Command.flyto) {
            if (urlRequest != null && urlRequest.length == 2) {
                Map<String, String> map = StringUtil.URLRequest(urlRequest[1]);
                // BigDecimal parses the text, so a non-numeric lat or lng throws
                // NumberFormatException out of this method.
                if (map.get("lat") != null && map.get("lng") != null) {
                    BigDecimal bdLat = new BigDecimal(map.get("lat"));
                    BigDecimal bdLng = new BigDecimal(map.get("lng"));
                    double lat = bdLat.doubleValue();
                    double lng = bdLng.doubleValue();
                    LatLng latLng = new LatLng(lat, lng);
                    command.setFlyToPoint(latLng);
                }
            }
        } else if (command == Command.myerror) {

        }


        if (urlRequest != null && urlRequest.length == 2) {
            Map<String, String> value = StringUtil.URLRequest(urlRequest[1]);
            command.args = value;
            command.setChannel(value);
        }
        return command;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    }

    /**
     * Figure-eight calibration prompt, active only while disarmed. A magnetometer accuracy below
     * HIGH schedules a one-off 2 s timer, which shows the dialog on the UI thread if the copter is
     * still disarmed and no dialog is open. Any other accuracy report closes a showing dialog with
     * a vibration and the success message, or else cancels a pending timer. Once armed, an open
     * dialog is closed silently.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (!CopterClient.armed) {
            if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && SensorManager.SENSOR_STATUS_ACCURACY_HIGH > accuracy) {
                //显示8字校准提示,没有正在校准
                if (showDraw8DialogTimer == null) {
                    // The null check allows only one pending timer at a time.
                    showDraw8DialogTimer = new Timer(true);
                    showDraw8DialogTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (draw8TipsDialog == null) {
                                        if (!CopterClient.armed) {
                                            draw8TipsDialog = new Draw8TipsDialog(currentActivity);
                                            draw8TipsDialog.setCancelable(false);
                                            draw8TipsDialog.show();
                                        }
                                    }
                                }
                            });
                        }
                    }, 2 * 1000);

                }
            } else if (draw8TipsDialog != null && draw8TipsDialog.isShowing()) {
                draw8TipsDialog.dismiss();
                draw8TipsDialog = null;
                shake(500);
                VoiceUtil.getInstance().speak(getString(R.string.compass_calibration_is_succeed_text));
                showDraw8DialogTimer = null;
            } else if (showDraw8DialogTimer != null) {
                showDraw8DialogTimer.cancel();
                showDraw8DialogTimer = null;
            }
        } else if (draw8TipsDialog != null && draw8TipsDialog.isShowing()) {
            draw8TipsDialog.dismiss();
            draw8TipsDialog = null;
        }
    }

    /**
     * Handles parameter replies. FIRMWARE_VERSION and BL_NUM store the versions and stop their
     * polling, and FS_POWER_RTL ends the low-battery setting poll. Every other key is forwarded as
     * a GET_PARAMETER event.
     */
    @Override
    public void getParamValue(String key, float value) {

        if (StringUtil.equals(key, "FIRMWARE_VERSION")) {
            firmwareVersion = copterUtil.getFirmwareVersion(value);
            EventBus.getDefault().post(new MessageEvent(EventType.START_ACTIVITY));
            firmwareVersionValue = value;

            // The SDK version check runs once, as soon as both the firmware and bootloader values
            // are known, whichever arrives second. Until then, firmware between 1000 and 12544
            // exclusive posts HAVE_NEW_FIRMWARE instead.
            if (!alreadyCheckedSdkVersion && blVersionValue > 0) {
                alreadyCheckedSdkVersion = true;
                VersionUpdateActivity.checkSdkVersion(this, value, blVersionValue);
            } else if (!alreadyCheckedSdkVersion && firmwareVersionValue > 1000d && firmwareVersionValue < 12544d) {
                EventBus.getDefault().post(new MessageEvent(EventType.HAVE_NEW_FIRMWARE, null));
            }

            // Stops readVersion and resets its counter. The version text is saved in preferences,
            // then the FS_POWER_RTL poll starts.
            readVersionFlag = false;
            readTimeOut = 10;
            EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_SUCCESS, firmwareVersion));

            PreferenceUtil.putString("FIRMWARE_VERSION", firmwareVersion);

            requestLowBatteryRTLSetting();
        } else if (StringUtil.equals(key, "BL_NUM")) {
            blVersionValue = value;

            if (!alreadyCheckedSdkVersion && firmwareVersionValue > 0) {
                alreadyCheckedSdkVersion = true;
                VersionUpdateActivity.checkSdkVersion(this, firmwareVersionValue, blVersionValue);
            } else if (!alreadyCheckedSdkVersion && firmwareVersionValue > 1000d && firmwareVersionValue < 12544d) {
                EventBus.getDefault().post(new MessageEvent(EventType.HAVE_NEW_FIRMWARE, null));
            }

            readBlVersionFlag = false;
            readBlTimeOut = 10;
        } else if (StringUtil.equals(key, "FS_POWER_RTL")) {
            alreadyGetLowBatteryRTL = true;
            // A value of 1 is rewritten to 3 on firmware above 12544; other values are left alone.
            if (value == 1 && firmwareVersionValue > 12544) {
                copterClient.setParamA("FS_POWER_RTL", 3);
            }
        } else {
            Parameter parameter = new Parameter(Parameter.Type.PARAMETER, key, value);
            EventBus.getDefault().post(new MessageEvent(EventType.GET_PARAMETER, parameter));
        }
    }

    /**
     * Instance flag, false for each new activity and never cleared here. Within one activity, only
     * the first FS_POWER_RTL reply ends polling, and later pollers exit at once.
     */
    private boolean alreadyGetLowBatteryRTL = false;

    /**
     * Requests FS_POWER_RTL every 500 ms on a new thread until getParamValue sees the reply.
     * Without a reply it keeps polling.
     */
    private void requestLowBatteryRTLSetting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 循环请求直到读到 FS_POWER_RTL
                while (!alreadyGetLowBatteryRTL) {
                    copterClient.request_read("FS_POWER_RTL");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    /**
     * Forgets both versions and re-enables polling with fresh budgets of 10, so the next
     * heartbeats request them again. Called on disconnect and on SET_COPTER_SETTING_DONE.
     */
    public static void cleanFirmwareVersion() {
        readVersionFlag = true;
        readBlVersionFlag = true;
        readTimeOut = 10;
        readBlTimeOut = 10;
        firmwareVersion = null;
        firmwareVersionValue = 0;
        blVersionValue = 0;
        PreferenceUtil.putString("FIRMWARE_VERSION", null);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        EventType eventType = event.getEventType();
        switch (eventType) {
            case SET_COPTER_SETTING_DONE:
                cleanFirmwareVersion();//版本号置空
                break;
        }
    }

    /**
     * New pairing: notifies listeners, re-enables the PID read with an empty cache, and speaks.
     */
    @Override
    public void paired() {
        EventBus.getDefault().post(new MessageEvent(EventType.PAIR_SUCCESS));
        readPID = true;
        readPidMap = null;//读pid的map
        VoiceUtil.getInstance().speak(getString(R.string.speak_Paired_success_text));
    }

    /**
     * Keeps a sample only when some magnetometer axis moved by more than 2 from the last kept
     * sample. After (100, 50, -20), the sample (102, 49, -20) is dropped and (103, 50, -20) is
     * kept and posted. The first sample is always kept.
     */
    @Override
    public void getCompassData(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {
        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);
        if (lastCompassValue == null) {
            lastCompassValue = tmp;
            compassList.add(tmp);
            EventBus.getDefault().post(new MessageEvent(EventType.GET_COMPASS_DATA, tmp));
        } else if (Math.abs(lastCompassValue.xmag - xmag) > 2 || Math.abs(lastCompassValue.ymag - ymag) > 2
                || Math.abs(lastCompassValue.zmag - zmag) > 2) {
            lastCompassValue = tmp;
            compassList.add(tmp);
            EventBus.getDefault().post(new MessageEvent(EventType.GET_COMPASS_DATA, tmp));
        }
    }

    @Override
    public void getSensorOffsets(float mag_ofs_x, float mag_ofs_y, float mag_ofs_z) {
        EventBus.getDefault().post(new MessageEvent(EventType.GET_SENSOR_OFFSET, new SensorOffsetBean(mag_ofs_x, mag_ofs_y, mag_ofs_z)));
    }

    /**
     * Toggles follow mode. It is refused in LAND or RTL, during a low-battery landing or return,
     * and in urgent loiter. Stopping returns to loiter and recentres the sticks.
     */
    @Override
    public void follow() {
        String sayStr;
        if (CopterClient.mode == FlightMode.LAND) {
            sayStr = getString(R.string.land_can_not_follow_text);
            ToastUtil.showLongToast(getApplicationContext(), sayStr);
            return;
        } else if (CopterClient.mode == FlightMode.RTL) {
            sayStr = getString(R.string.rtl_can_not_follow_text);
            ToastUtil.showLongToast(getApplicationContext(), sayStr);
            return;
        } else if (copterClient.isLowBatteryLand() || copterClient.isLowBatteryRTL()) {
            sayStr = getString(R.string.low_battery_can_not_follow_text);
            ToastUtil.showLongToast(getApplicationContext(), sayStr);
            return;
        } else if (AvatarThread.isUrgentLoiter) {
            pleaseCancelHover();
            return;
        }
        if (bFollowMe) {
            //停止伴飞
            bFollowMe = false;
            setLoiter();
            CopterClient.ch1out = 1500;
            CopterClient.ch2out = 1500;
            CopterClient.ch3out = 1500;
            CopterClient.ch4out = 1500;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "0", true)));
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", CopterClient.mode.getValue() + "", true)));
            VoiceUtil.getInstance().speak(getString(R.string.stop_follow_text));

        } else {
            // Starting needs the phone's GPS provider on (otherwise the settings dialog opens), a
            // phone fix, non-zero throttle and targetAlt above 5. The copter-minus-phone offset is
            // stored, the sticks are centred, and LOITER is requested with the same AvatarActivity
            // rule as the other mode commands.
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                if (phoneLocation != null) {
                    if (CopterClient.throttle > 0 && targetAlt > 5) {
                        Latoffset = CopterClient.CopterLat - phoneLocation.latitude;
                        Longoffset = CopterClient.CopterLng - phoneLocation.longitude;
                        CopterClient.ch1out = 1500;
                        CopterClient.ch2out = 1500;
                        CopterClient.ch3out = 1500;
                        CopterClient.ch4out = 1500;
                        //伴飞同步时要换成和对应的activity一样的模式
                        copterClient.setMode(FlightMode.LOITER, !(this instanceof AvatarActivity));
                        bFollowMe = true;

                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setfollowed", "1", true)));
                        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", CopterClient.mode.getValue() + "", true)));
                        VoiceUtil.getInstance().speak(getString(R.string.start_follow_text));
                    } else {
                        Toast.makeText(this, getString(R.string.less_than_2_meters_can_not_follow), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.mobile_positioning_failure_can_not_follow), Toast.LENGTH_SHORT).show();
                }

            } else {
                OpenGPS();
            }

        }
    }

    /**
     * 初始化Gps定位监听
     */
    protected void initGps() {
        // Set up once while locationManager is null, and never for FeatureActivity. Updates come
        // from the best enabled provider for these criteria every 1 ms with no distance threshold,
        // plus GPS status events.
        if (locationManager == null && !(this instanceof FeatureActivity)) {
            Criteria criteria = new Criteria();// 创建一个Criteria对象
            criteria.setAccuracy(Criteria.ACCURACY_FINE);// 设置精度
            criteria.setCostAllowed(true);// 是否允许付费
            criteria.setPowerRequirement(Criteria.POWER_HIGH);// 设置电量消耗等级
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);// 设置速度精确度
            criteria.setPowerRequirement(Criteria.POWER_HIGH);// 设置电量消耗等级
            criteria.setSpeedRequired(true);
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The last known GPS fix is kept in the static location field and may be null.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            //根据条件返回一个locationProvider的字符串
            String locationProvider = locationManager.getBestProvider(criteria, true);

            locationManager.requestLocationUpdates(locationProvider, 1, 0, this);
            locationManager.addGpsStatusListener(this);
        }
    }

    /**
     * Nulls the static manager so that the next initGps registers again.
     */
    public void unRegisterLocationChangeListener() {
        if (locationManager != null) {
            locationManager.removeGpsStatusListener(this);
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // When any provider is enabled, the last known GPS fix is pushed to the map;
        // updateMapLocation ignores a null fix.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        updateMapLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onLocationChanged(Location location) {
        updateMapLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                //不在服务区内
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                //暂时不可用
                break;
            case LocationProvider.AVAILABLE:
                //可用的
                break;
        }
    }

    /**
     * 持续监听一些数据
     */
    protected void processing() {
        //计时
        long currentTimeMillis = System.currentTimeMillis();
        // Called every 50 ms by ProcessingThread. While armed, one second is added to the flight
        // time whenever more than 1000 ms have passed since the last tick, at most once per call.
        if (CopterClient.armed) {
            if ((currentTimeMillis - flyTimeInterval) > 1 * 1000) {
                data.setFly_time(data.getFly_time() + 1);
                flyTimeInterval = System.currentTimeMillis();

                // Formatted as mm:ss with zero padding and sent quoted; for example, 75 seconds
                // gives 01:15.
                int minute = data.getFly_time() / 60;
                int second = data.getFly_time() % 60;
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTime", "" + (minute < 10 ? "0" + minute : minute) + ":" + (second < 10 ? "0" + second : second), false)));

                dataEh.FlySecond = data.getFly_time();

            }
        }

        // With the Glasses gimbal setting, the gimbal channel output is forced to 0 on every pass.
        if (copterSetting != null) {
            CopterSetting.GimbalPitch gimbalPitch = copterSetting.getGimbalPitch();
            if (gimbalPitch != null) {
                switch (gimbalPitch) {
                    case Glasses:
                        if (copterClient != null) {
                            CopterClient.ch7out = 0;
                        }
                        break;


                }

            }

        }

        // WEBVIEW_LOADFINISHED is posted every 5 s.
        if ((currentTimeMillis - connectTimeInterval) > 5 * 1000) {
            EventBus.getDefault().post(new MessageEvent(EventType.WEBVIEW_LOADFINISHED));
            connectTimeInterval = System.currentTimeMillis();
        }

        // Telemetry is uploaded at most about every 450 ms, and only while armed and logged in.
        if (CopterClient.armed && copterUtil.getElralioNet().isLogin() && (currentTimeMillis - sendCopterDataTime) > 450) {
            copterUtil.getElralioNet().sendGhostNewPos(dataEh);
            sendCopterDataTime = currentTimeMillis;
        }


    }

    protected void lowHeight() {
        VoiceUtil.getInstance().speak(getString(R.string.lowHeight_text));
    }

    protected void indoorNopPoint() {
        VoiceUtil.getInstance().speak(getString(R.string.indoorNopPoint_text));
    }

    protected void indoorNoPause() {
        VoiceUtil.getInstance().speak(getString(R.string.indoorNoPause_text));
    }

    protected void indoorNoGPS() {
        VoiceUtil.getInstance().speak(getString(R.string.indoorNoGPS_text));
    }

    protected void skyLock() {
        VoiceUtil.getInstance().speak(getString(R.string.skyLock_text));
    }

    protected void lowSatelliteGPS() {
        VoiceUtil.getInstance().speak(getString(R.string.lowSatelliteGPS_text));
    }

    protected void lowSatelliteFly() {
        VoiceUtil.getInstance().speak(getString(R.string.lowSatelliteFly_text));
    }

    protected void lowBattery() {
        VoiceUtil.getInstance().speak(getString(R.string.lowBattery_text));
    }

    protected void pleaseCancelHover() {
        VoiceUtil.getInstance().speak(getString(R.string.please_cancel_hover_text));
    }

    protected void indoorNoTakeoff() {
        VoiceUtil.getInstance().speak(getString(R.string.indoor_No_Takeoff_text));
    }

    protected void pleaseCancelCompanion() {
        VoiceUtil.getInstance().speak(getString(R.string.please_cancel_companion_text));
    }

    /**
     * The unlock and takeoff buttons are offered only while disarmed.
     */
    protected void showUnlockBtn() {
        //显示解锁图标,锁定状态下
        if (!CopterClient.armed) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showUnlockBtn", "", true)));
        }
    }

    protected void showTakeoffBtn() {
        //显示起飞图标
        if (!CopterClient.armed) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTakeoffBtn", "", true)));
        }
    }

    /**
     * Uses the same change filter as getCompassData and shares lastCompassValue, but samples go to
     * compassList2 and nothing is posted.
     */
    @Override
    public void getCompassData2(short xacc, short yacc, short zacc, short xmag, short ymag, short zmag) {
        CompassBean tmp = new CompassBean(xacc, yacc, zacc, xmag, ymag, zmag);
        if (lastCompassValue == null) {
            lastCompassValue = tmp;
            compassList2.add(tmp);
        } else if (Math.abs(lastCompassValue.xmag - xmag) > 2 || Math.abs(lastCompassValue.ymag - ymag) > 2
                || Math.abs(lastCompassValue.zmag - zmag) > 2) {
            lastCompassValue = tmp;
            compassList2.add(tmp);
        }
    }

    /**
     * Tells the page the network region, a map centre and the map layer. The centre prefers the
     * last saved copter position, then the phone fix, then default coordinates from resources,
     * always as longitude,latitude.
     */
    protected void setMapType() {
        if (copterSetting != null) {
            //判断网络环境 1-中国  2-国外
            if (CommonUtils.isCurrentNetworkChinese()) {
                //国内网络
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setnetEnvironmet", "1", true)));
            } else {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setnetEnvironmet", "2", true)));
            }

            //使用上次存储的飞机经纬度
            String lat = PreferenceUtil.getString(COPTER_LAST_LAT_KEY);
            String lng = PreferenceUtil.getString(COPTER_LAST_LNG_KEY);
            if (StringUtil.isBlank(lat) || StringUtil.isBlank(lng)) {
                //用手机经纬度
                if (phoneLocation != null) {
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", phoneLocation.longitude + "," + phoneLocation.latitude, true)));
                } else {
                    //用默认经纬度
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", getString(R.string.copter_lng_text) + "," + getString(R.string.copter_lat_text), true)));
                }

            } else {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setLastCenter", lng + "," + lat, true)));
            }

            //地图类型 _3dMap,satelliteMap,_2dMap
            switch (copterSetting.getMapType()) {
                case _2dMap:
                    //2D图
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "2", true)));
                    break;
                case _3dMap:
                    //3D图
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "3", true)));
                    break;
                case SatelliteMap:
                    //卫星图
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setmaplayer", "1", true)));
                    break;
            }
        }
        // unconnected(1) is sent when Bluetooth is off, and unconnected(0) when Bluetooth is on
        // but the copter link is down.
        if (isConnectBluetooth()) {
            if (copterClient != null && !copterClient.isCopterConnected()) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
            }
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
        }

    }

    @Override
    public void setModeTimeout(FlightMode mode) {

    }

    @Override
    public void setChannelTimeout() {

    }

    @Override
    public void getStatusText(String s) {

    }

    /**
     * Mission item requests are posted as WP_COUNT with the requested sequence number.
     */
    @Override
    public void GetMissionRequest(int seq) {
        EventBus.getDefault().post(new MessageEvent(EventType.WP_COUNT, Integer.valueOf(seq)));
    }

    @Override
    public void onError(EhError ehError) {
    }

    @Override
    public void getCommandAck(short command, int result, int seq) {

    }

    /**
     * Camera acks: a photo gets only a toast. For video, success with number 0 stops recording and
     * with 1 starts it, updating photoMode; a failure shows the stopped state.
     */
    @Override
    public void getCameraAck(boolean photo, int number, boolean success) {
        //拍照相机
        if (photo) {
            if (success) {
                ToastUtil.showLongToast(getApplicationContext(), R.string.take_photo_successfully_text);
            } else {
                ToastUtil.showLongToast(getApplicationContext(), R.string.taking_photo_failure_text);
            }

        } else {
            if (success) {
                if (number == 0) {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.stop_recording_text);
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("photoMode", "0", true)));
                    photoMode = false;
                } else if (number == 1) {
                    ToastUtil.showLongToast(getApplicationContext(), R.string.start_recording_text);
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("photoMode", "1", true)));
                    photoMode = true;
                }
            } else {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("photoMode", "0", true)));
                ToastUtil.showLongToast(getApplicationContext(), R.string.recording_failure_text);
            }

        }
    }

    protected void stopVideo() {
        if (copterClient.isCopterConnected()) {
        }
    }

    protected void startVideo() {
        if (copterClient.isCopterConnected()) {
        }
    }

    protected void takePhoto() {
    }

    //一键降落
    protected void landPushing() {
        // Push-to-land start: sets landPush and, during a low-battery RTL, asks the client to stop
        // the return. landPushEnd recentres the sticks and resumes the return if the copter is
        // then in LOITER.
        landPush = true;
        if (CopterClient.mode == FlightMode.RTL && isLowBatteryRtl) {
            copterClient.stopLowBatteryRTL();
        }
    }

    protected void landPushEnd() {
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        CopterClient.ch3out = 1500;
        CopterClient.ch4out = 1500;
        landPush = false;
        if (CopterClient.mode == FlightMode.LOITER && isLowBatteryRtl) {
            copterClient.resumeLowBatteryRTL();
        }
    }

    //新解锁
    protected void newUnlock() {
        unLock();
    }

    /**
     * Only for a connected, disarmed copter with enough battery. Firmware at 12545 or above takes
     * off with a single command at the configured altitude. Older or unknown firmware arms first
     * and then uses the countdown path.
     */
    protected void newTakeoff() {
        if (copterClient.isCopterConnected() && !CopterClient.armed) {
            if (isLowBattery) {
                String str = getString(R.string.low_battery_unable_to_fly_text);
                VoiceUtil.getInstance().speak(str);
                showCopterMessage(str);
            } else {
                boolean isSupportNewTakeoff = isSupportNewTakeoff(firmwareVersionValue);
                if (isSupportNewTakeoff) {//12545 >=
                    LogUtils.d("takeoff--新起飞");
                    // getTakeOffAlt supplies the altitude, and the countdown path's success,
                    // failure and finish handlers are reused.
                    int take_off_alt = CopterUtil.newInstance().getTakeOffAlt();
                    copterClient.takeoff(take_off_alt,new OnTakeOffFinish() {
                        @Override
                        public void onSuccess() {
                            takeoffSuccess();
                        }
                        @Override
                        public void onFailure() {
                            takeoffFailed();
                        }

                        @Override
                        public void onFinish() {
                            takeoffFinish();
                        }
                    });
                } else {
                    LogUtils.d("takeoff--老起飞");
                    unLockandTakeoff();
                }
            }
        }
    }

    /**
     * Connection up: marks the heartbeat link, resets the battery cache, updates the page, and
     * resets isShowDraw8Tips and its counter.
     */
    @Override
    public void onConnect() {
        hasHeartbeat = true;
        CopterUtil.newInstance().resetBatteryBuff();//断开后重接的时候重置电量缓存
        //移动端蓝牙连接成功提示
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("connectsuccess", "", true)));
        if (isConnectBluetooth()) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
        } else {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
        }

        isShowDraw8Tips = false;
        isShowDraw8TipsTime = 3;
    }

    /**
     * Connection lost: the versions are forgotten so they are read again after reconnecting, and
     * the search prompts are re-armed if not flying.
     */
    @Override
    public void onDisconnect() {
        hasHeartbeat = false;
        cleanFirmwareVersion();//将读到的版本号置空
        initTakeoffFlag();

        //移动端蓝牙连接失败提示
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "0", true)));
    }

    /**
     * The search prompts are re-armed only when not flying, so a mid-flight failure or reconnect
     * does not repeat them.
     */
    private void initTakeoffFlag() {
        if (!isFlying) {
            isShowSearched = false;
            showSearching = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A mode change was rejected during a low-battery return or landing, and a toast says which.
     */
    @Override
    public void onError(RequestError error) {
        switch (error) {
            case forbiddenChangeModeInLBRTL:
                String sayString = getString(R.string.auto_low_battery_auto_rtl_text);
                ToastUtil.showLongToast(getApplicationContext(), sayString);
                break;
            case forbiddenChangeModeInLBLand:
                String string = getString(R.string.auto_low_battery_auto_land_text);
                ToastUtil.showLongToast(getApplicationContext(), string);
                break;
        }
    }

    /**
     * Maps firmware status text to localized messages by substring, and the first matching branch
     * wins. Battery errors choose between armed and disarmed wording, and unmatched text is
     * ignored.
     */
    @Override
    public void onError(String info) {
        if (info.contains("Gyro cal failed")) {
            //陀螺仪不健康
            showCopterMessage(getString(R.string.GyrosNotHealthy));
        } else if (info.contains("Baro not healthy")) {
            //气压不健康
            showCopterMessage(getString(R.string.BaroNotHealthy));
        } else if (info.contains("Alt disparity")) {
            //高度视差
            showCopterMessage(getString(R.string.AltDisparity));
        } else if (info.contains("Compass not healthy") | info.contains("Compass not calibrated")
                | info.contains("Compass offsets too high") | info.contains("compasses inconsistent")) {
            //未能通过罗盘检查
            showCopterMessage(getString(R.string.CompassNotHealthy));
        } else if (info.contains("Check mag field")) {
            //磁场校验错误
            showCopterMessage(getString(R.string.CheckMagField));
        } else if (info.contains("INS not calibrated")) {
            //陀螺仪未校准
            showCopterMessage(getString(R.string.InsNotCalibrated));
        } else if (info.contains("Accels not healthy")) {
            //加速度不健康
            showCopterMessage(getString(R.string.AccelsNotHealthy));
        } else if (info.contains("Accels inconsistent")) {
            //加速度不一致
            showCopterMessage(getString(R.string.AccelsInconsistent));
        } else if (info.contains("Gyros not healthy") | info.contains("Gyro cal failed")) {
            //陀螺仪不健康
            showCopterMessage(getString(R.string.GyrosNotHealthy));
        } else if (info.contains("Gyros inconsistent")) {
            //陀螺仪不一致
            showCopterMessage(getString(R.string.GyrosInconsistent));
        } else if (info.contains("Check Board Voltage")) {
            //电源检查错误
            showCopterMessage(getString(R.string.CheckBoardVoltage));
        } else if (info.contains("Ch7&Ch8 Opt cannot be same")) {
            //摇杆7/8通道不能相同
            showCopterMessage(getString(R.string.Ch78OptCannotBeSame));
        } else if (info.contains("Check FS_THR_VALUE")) {
            //检查FS_THR_VALUE
            showCopterMessage(getString(R.string.CheckFSThrValue));
        } else if (info.contains("Check ANGLE_MAX")) {
            //检查ANGLE_MAX最大值
            showCopterMessage(getString(R.string.CheckAngleMax));
        } else if (info.contains("ACRO_BAL_ROLL/PITCH")) {
            //ACRO_BAL_ROLL/PITCH
            showCopterMessage(getString(R.string.AcroBalRollPitch));
        } else if (info.contains("GPS Glitch")) {
            //GPS干扰
            showCopterMessage(getString(R.string.GPSGlitch));
        } else if (info.contains("Bad Velocity")) {
            //bad velocity
            showCopterMessage(getString(R.string.BadVelocity));
        } else if (info.contains("battery communicate error") | info.contains("battery protect error")) {
            if (!CopterClient.armed) {
                showCopterMessage(getString(R.string.batteryCommunicateError));
            } else {
                showCopterMessage(getString(R.string.fly_batteryCommunicateError));
            }
        } else if (info.contains("low battery")) {
            showCopterMessage(getString(R.string.lowBattery));
        } else if (info.contains("Ghost not stable")) {
            showCopterMessage(getString(R.string.GhostNotStable));
        } else if (info.contains("Mode not armable")) {
            showCopterMessage(getString(R.string.ModeNotArmable));
        } else if (info.contains("Alt disparity")) {
            showCopterMessage(getString(R.string.AltDisparity));
        } else if (info.contains("Leaning")) {
            showCopterMessage(getString(R.string.Leaning));
        }
    }

    /**
     * Loops processing with a 50 ms pause while processingFlag is true. An interrupt only shortens
     * one pause.
     */
    protected class ProcessingThread extends Thread {
        @Override
        public void run() {
            while (processingFlag) {
                processing();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
