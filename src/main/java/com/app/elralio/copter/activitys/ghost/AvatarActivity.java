/*
 * Hosts the Avatar flight screen: a Crosswalk web view shows a local HTML page, and the activity
 * moves data both ways between that page and the copter. Page navigations other than the start URL
 * are parsed into Commands and dispatched by HandleCommand. Native code answers by posting
 * SEND_MESSAGE_TO_UI events, which onEventMainThread passes on to the page. Phone orientation from
 * the sensor callbacks is turned into degrees, and processing() sends it on as rotation, avatar
 * sensor samples or outward heading. The urgent-loiter pause lives in the static
 * AvatarThread.isUrgentLoiter and is kept in step with the page through setPaused, setPausedStatus
 * and UnPaused.
 */
package com.app.elralio.copter.activitys.ghost;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.SensorBean;
import com.app.elralio.copter.event.Command;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.AvatarThread;
import com.app.elralio.copter.thread.FollowMeThread;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.VoiceUtil;
import com.app.elralio.copter.utils.file.ConfigFile;
import com.app.elralio.copter.utils.file.SoFile;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class AvatarActivity extends GhostBaseActivity {
    HandlerThread handlerThread;
    /**
     * Set true once the start page finishes its first load, and false after a load error, an SSL
     * error or on destroy.
     */
    boolean canSendMessage = false;
    /**
     * Bearing last sent to the page with setRotate; processing() measures the change against it.
     */
    private float lastPhoneInBearValue = 0;
    long inbearTime = 0;
    /**
     * Time the last SensorBean was queued for AvatarThread, used to space samples at least 70 ms
     * apart.
     */
    long avatarTime = 0;
    boolean pauseSendMessage = false;
    long pauseSendMessageTime = 0;
    /**
     * Armed state seen on the previous processing pass, so that the unlock notice fires only on
     * the disarmed-to-armed edge.
     */
    boolean isArmed = false;
    private long lastSendRotateTime = 0;
    /**
     * Starts at 2, which is neither 0 nor 1, so the first pass with a client always posts
     * showBluetooth with the current link state.
     */
    private int lastWifiStatus = 2;

    /**
     * Time of the last periodic re-send of the paused status, used for the 2000 ms spacing in
     * processing().
     */
    private long setPauseStatusTime = 0;

    /**
     * Kept as a field so a WEBVIEW_LOADFINISHED event can replay onLoadFinished on it later.
     */
    XWalkResourceClient client = null;
    /**
     * Guards the one-time page setup in onLoadFinished. The back command also reads it to tell
     * whether the page was ever set up.
     */
    boolean isInitSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If inflating the layout throws, the Crosswalk core library is loaded through SoFile and
        // the layout is inflated again. A second failure is not caught and ends onCreate.
        try {
            setContentView(R.layout.activity_ghost_layout);
        } catch (Throwable e) {
            e.printStackTrace();
            ConfigFile file = new SoFile(ConfigFile.XWALK_CORE_NAME);
            file.load();
            setContentView(R.layout.activity_ghost_layout);
        }
        ViewUtils.inject(this);
        /** 初始化WebView */
        initWebView();

        /** 屏幕是否常亮 */
        initScreenOn();

        /** 读取数据库里面的配置信息 */
        copterSetting = copterUtil.getCopterSetting();
        // The settings read may be null, and later code dereferences copterSetting (initSetting,
        // for example), so the default settings stand in.
        if (copterSetting == null) {
            copterSetting = CopterSetting.getDefault();
        }

        /**
         *表明当前版本
         */
        CURRENT_VERSION = 1;
        cleanMode();
    }


    @Override
    public void onSensorChanged(SensorEvent event) {

        // Nothing is updated until sensorFusion exists. Every event of any of the three types
        // recomputes all three angles, including gyroscope events.
        if (sensorFusion != null) {
            switch (event.sensor.getType()) {

                // add all the information into the kalman filter
                case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.setAccel(event.values);
                    sensorFusion.calculateAccMagOrientation();
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    sensorFusion.gyroFunction(event);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorFusion.setMagnet(event.values);
                    break;
            }

            // Fusion angles come in radians and are turned into degrees, with roll negated.
            // Example: getRoll() of π/2 gives mRoll = -90.
            mRoll = (float) -(sensorFusion.getRoll() / Math.PI * 180);
            mPitch = (float) (sensorFusion.getPitch() / Math.PI * 180);
            phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);
            // The raw azimuth in degrees is passed through optimizeAzimuth before it is stored in
            // phoneInBear for processing() to use.
            phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);
        }
    }


    @Override
    protected void processing() {
        super.processing();
        long currentTime = System.currentTimeMillis();
        // Throttles rotation updates: the bearing must move by more than 1 degree and more than 80
        // ms must pass. Example: from 10.0, a reading of 10.8 is not sent, while 11.5 a tenth of a
        // second later is sent and becomes the new baseline.
        if (Math.abs(lastPhoneInBearValue - phoneInBear) > 1.0f && currentTime - lastSendRotateTime > 80) {
            lastSendRotateTime = currentTime;
            lastPhoneInBearValue = phoneInBear;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setRotate", phoneInBear + "", true)));
        }

        /** 解锁时通知页面（未起飞时） */
        if (isConnectBluetooth() && CopterClient.armed && !isArmed) {
            isArmed = true;
            if (!isFlying) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unlockevent", "1", true)));
            }
        } else if (!CopterClient.armed && isArmed) {
            isArmed = false;
        }

        // Avatar control applies while armed over Bluetooth in any mode other than NORMAL or AUTO.
        // Each sample carries the heading, roll, pitch and manual mode, and falls back to Outdoor
        // when no settings exist.
        if (isConnectBluetooth() && CopterClient.armed && CopterClient.mode != FlightMode.NORMAL && CopterClient.mode != FlightMode.AUTO) {// AVATAR
            // Loiter
            if (currentTime - avatarTime > 70) {
                if (!pauseSendMessage) {
                    try {
                        if (AvatarThread.Sensor_queue != null)
                            if (copterSetting != null)
                                AvatarThread.Sensor_queue.put(new SensorBean(phoneInBear, mRoll, mPitch, copterSetting.getManualMode()));
                            else
                                AvatarThread.Sensor_queue.put(new SensorBean(phoneInBear, mRoll, mPitch, CopterSetting.ManualMode.Outdoor));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                // The timestamp advances even while sending is paused, so no burst of samples
                // follows the end of a pause.
                avatarTime = currentTime;
            }

        } else if (isConnectBluetooth() && !StringUtil.equals(currentActivity.getClass().getSimpleName(), StandardActivity.class.getSimpleName())) {
            copterClient.SetMobileOutHead(phoneInBear);// GHOST\MULTIGRAPH
        }

        // Sending resumes by itself once 500 ms have passed since pauseSendMessageTime.
        if (pauseSendMessage && currentTime - pauseSendMessageTime > 500) {
            pauseSendMessage = false;
        }

        if (BaseActivity.copterClient != null) {
            // Posts showBluetooth only when the link state changes. The matching 1 or 0 is stored
            // so that the same state is not re-posted on each pass.
            if (BaseActivity.isConnectBluetooth() && lastWifiStatus != 1) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
                lastWifiStatus = 1;
            } else if (!BaseActivity.isConnectBluetooth() && lastWifiStatus != 0) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
                lastWifiStatus = 0;
            }
        }

        /**
         * 跟随模式的回调的地方
         */
        if (bFollowMe) {
            try {
                FollowMeThread.Follow_queue.put("");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Every 2000 ms while connected, the urgent-loiter pause is re-announced to the page, so
        // the page keeps showing it.
        if (copterClient.isCopterConnected() && isConnectBluetooth() && currentTime - setPauseStatusTime > 2000) {
            if (AvatarThread.isUrgentLoiter) {
                setPausedStatus(true);
            }
            setPauseStatusTime = currentTime;
        }

    }

    @Override
    public void Land() {
        // Any urgent-loiter pause is cleared without voice before landing.
        setPaused(false, false);
        super.Land();
    }

    @Override
    public void RTL() {
        // During a low-battery landing the RTL request is ignored entirely, and the pause is left
        // as it is.
        if (!copterClient.isLowBatteryLand()) {
            setPaused(false, false);
            super.RTL();
        }
    }


    private void initWebView() {

        sStartUrl = "file:///android_asset/html/avatartest.html";

        xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);
        // Remote debugging of the page is on only when the app is built debuggable.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING,
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        xWalkWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        client = new XWalkResourceClient(xWalkWebView) {

            // The start URL loads normally. Any other URL is treated as a command channel: it is
            // parsed by getCommand, handled, and the navigation is cancelled by returning true.
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {

                    /** 第一次加载的网址 */
                if (sStartUrl.equals(url)) {
                    return false;
                }else{
                    HandleCommand(getCommand(url));
                    return true;
                }

            }

            @Override
            public WebResourceResponse shouldInterceptLoadRequest(XWalkView view,
                                                                  String url) {
                return super.shouldInterceptLoadRequest(view, url);
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);

                    /** 只有是大厅地址的时候才初始化入口的设置*/
                if (sStartUrl.equals(url)) {
                    LogUtils.d("onLoadFinished");
                    if (!isInitSetting) {
                        isInitSetting = true;

                        canSendMessage = true;
                            /*
                            对内容进行初始化；
                             */
                        isSay = true;
                        // Unless the copter is returning home, the pause state kept in
                        // AvatarThread is re-applied silently, so the fresh page matches it.
                        if (CopterClient.mode != FlightMode.RTL) {
                            if (AvatarThread.isUrgentLoiter) {
                                setPaused(true, false);
                            } else {
                                setPaused(false, false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode,
                                            String description, String failingUrl) {
                super.onReceivedLoadError(view, errorCode, description,
                        failingUrl);
                // Any load error blocks sending until a later successful first load.
                canSendMessage = false;
            }

            @Override
            public void onReceivedSslError(XWalkView view,
                                           ValueCallback<Boolean> callback, SslError error) {
                super.onReceivedSslError(view, callback, error);
                canSendMessage = false;
            }
        };
        xWalkWebView.setResourceClient(client);
        xWalkWebView.load(sStartUrl, null);
    }


    //一些基础的设置
    @Override
    protected void initSetting() {
        super.initSetting();
        // Horizon show/hide maps to "1"/"0", and pointing mode On/Off maps the same way. Any other
        // value sends nothing for that setting.
        switch (copterSetting.getHorizonType()) {
            case show:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("sethorizon", "1", true)));
                break;
            case hide:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("sethorizon", "0", true)));
                break;
            default:
                break;
        }
        switch (copterSetting.getPointingMode()) {
            case On:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "1", true)));
                break;
            case Off:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpointtogo", "0", true)));
                break;
            default:
                break;
        }
        isSay = true;
    }


    private void pauseSendMessage() {

    }

    /**
     * Until youcansetexceptmap has been received, every other command is dropped. That command
     * sets the flag, pushes the settings and runs lowBatteryRtlShowPushBtn. A null command is
     * ignored.
     */
    private void HandleCommand(Command command) {    //处理命令的地方

        if (youcansetexceptmap || command == Command.youcansetexceptmap) {//除了地图以外的设置基本上在这里改变
            if (command != null) {
                switch (command) {//将所有的事件都在这里处理
                    case unlock://解锁
                        pauseSendMessage();
                        unLock();
                        break;

                    case takeoff://起飞
                        pauseSendMessage();
                        takeOff();
                        break;

                    case lock://锁住飞机
                        pauseSendMessage();
                        lock();
                        break;

                    case avatarmodechange5://飞机相对于地面不动 --在GHOST中指的是“Loiter”切换为“STABLE”
                        pauseSendMessage();

                        // With new-takeoff firmware, loiter is set even on the ground and the
                        // takeoff button is then shown. With older firmware, loiter is set only
                        // while flying.
                        if (isSupportNewTakeoff(firmwareVersionValue)) {
                            /* 如果处于低电量返航自动降落中，这时 Command正好是该命令，
                             * 注意：点击Loiter后不需要 切换模式后再进行自动降落
                             * 根据 APP端主动提交的MODE状态来进行相应的后续处理。
                             */
                            if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {
                                VoiceUtil.getInstance().speak(getString(R.string.speak_gps_Loiter_text));
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
                            }
                            setLoiter();
                            if (!isFlying) {
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTakeoffBtn", "", true)));
                            }

                        } else {
                            if (isFlying) {
                                /* 如果处于低电量返航自动降落中，这时 Command正好是该命令，
                                 * 注意：点击Loiter后不需要 切换模式后再进行自动降落
                                 * 根据 APP端主动提交的MODE状态来进行相应的后续处理。
                                 */
                                if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {
                                    VoiceUtil.getInstance().speak(getString(R.string.speak_gps_Loiter_text));
                                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
                                }

                                setLoiter();
                            } else {
                                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showTakeoffBtn", "", true)));
                            }
                        }

                        break;

                    case avatarmodechange2://除了AvatarLoiter模式以外的其余模式。
                        /** 因为紧急悬停，所以除了解锁以外，其余一切悬停操作都无意义*/
                        if (!AvatarThread.isUrgentLoiter) {
                            pauseSendMessage();
                            if (CopterClient.armed) {
                                /*
                                 * 如果处于低电量返航自动降落中，这时 Command正好是该命令，
                                 * 注意：点击Altitude后不需要 切换模式后再进行自动降落
                                 * 根据 APP端主动提交的MODE状态来进行相应的后续处理。
                                 */
                                if (!copterClient.isLowBatteryRTL() || copterClient.isLowBatteryLand()) {
                                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showmode", "" + FlightMode.ALT_HOLD.getValue(), true)));
                                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
                                }

                                setAltHold();
                            } else {
                                showUnlockBtn();
                                VoiceUtil.getInstance().speak(getString(R.string.speak_AltHold_text));
                            }
                        }
                        break;

                    case setchannel://GPSMapActivity里面的，一般是三个channels,或者造出地面，仅仅为GPS服务
                        // A list of two channels is passed whole and a single channel is passed
                        // alone. Any other size is ignored.
                        if (command.getChannels().size() == 2) {
                            setChannel(command.getChannels());
                        } else if (command.getChannels().size() == 1) {
                            setChannel(command.getChannels().get(0));
                        }
                        break;

                    case rtl://Auto飞机返航
                        pauseSendMessage();
                        RTL();
                        break;

                    case land://推测APP端发送给交换机的低电量自主降落命令
                        pauseSendMessage();
                        Land();
                        break;

                    case follow://模式的切换 跟随模式
                        follow();
                        break;

                    case flyto://GPSMap 地图界面，点击飞往此处要告知交换机的
                        pauseSendMessage();
                        flyTo(command.getFlyToPoint());
                        break;

                    case back://点击"back"或“OK”按钮，即返回到应用的Setup首页
                        // A finished GPS mode change lets the screen close even in flight.
                        // Otherwise a flying copter after page setup only gets a spoken warning.
                        if (copterClient.isAlreadyChangeGpsMode()) {// 切换了模式
                            finishActivity();
                        } else if (isInitSetting && isFlying) {
                            String str = getString(R.string.please_land_first_text);
                            showCopterMessage(str);
                            VoiceUtil.getInstance().speak(str);
                        } else {
                            finishActivity();
                        }

                        break;
                    case avatarloiter://悬停,或者返回从其它动作取消
                        pauseSendMessage();
                        // Toggles the pause: an armed copter in urgent loiter is released, and in
                        // every other case a pause is requested, with voice.
                        if (AvatarThread.isUrgentLoiter && CopterClient.armed) {
                            setPaused(false, true);
                        } else {
                            setPaused(true, true);
                        }
                        break;


                    case lowheight:
                        lowHeight();
                        break;
                    case skylock:
                        skyLock();
                        break;
                    case lowsatellitegps:
                        lowSatelliteGPS();

                        break;
                    case lowsatellitefly:
                        lowSatelliteFly();
                        break;
                    case lowbattery://交换机发来的低电量报警
                        lowBattery();
                        break;
                    case indoornopoint://表示不支持GPS飞向某一点
                        indoorNopPoint();
                        break;
                    case indoornopause://表示不支持GPS的停留
                        indoorNoPause();
                        break;
                    case indoornogps://表示不支持GPS模式
                        indoorNoGPS();
                        break;

                    case youcansetmap://表示地图已经成功连上网络
                        // setMapType runs on a separate thread after a 300 ms sleep, so the main
                        // thread is not blocked by the wait.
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
                        break;


                    case youcansetexceptmap://除了地图以外的设置 --exception 除了
                        youcansetexceptmap = true;
                        initSetting();
                        setGimbalheading();

                        lowBatteryRtlShowPushBtn();

                        break;


                    case please_cancel_hover:
                        pleaseCancelHover();
                        break;

                    case indoornotakeoff://不支持返航到GPS点
                        indoorNoTakeoff();

                        break;

                    case stopVideo://停止录像
                        stopVideo();
                        break;

                    case startVideo://开始录像
                        startVideo();
                        break;

                    case takePhoto://APP端主动发送的拍照命令
                        takePhoto();
                        break;

                    case landPushing://交换机发送给APP的提示信息，提示当前正在自主降落
                        landPushing();
                        break;

                    case landPushEnd://交换机发送给APP的提示信息，提示当前完成自主降落动作的最终状态。
                        landPushEnd();
                        break;

                    case newUnlock://解锁命令，非EHANG WORLD发起
                        newUnlock();
                        break;
                    case newTakeoff:
                        newTakeoff();
                        break;
                    case please_cancel_companion:
                        pleaseCancelCompanion();
                        break;
                }
            }
        }
    }


    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SEND_MESSAGE_TO_UI:
                // The event argument must be a String for both SEND_MESSAGE_TO_UI and
                // TEST_MESSAGE, or the cast throws.
                String message = (String) event.getArgs();
                sendMessage(message);
                break;
            case TEST_MESSAGE:
                String m = (String) event.getArgs();
                ToastUtil.showLongToast(getApplicationContext(), m);
                break;
            case BLUETOOTH_DISCONNECT:
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unconnected", "1", true)));
                break;
            case WEBVIEW_LOADFINISHED:
                /** 尚未初始化时补做页面加载完成的处理*/
                if(!isInitSetting) {
                    if (client != null) {
                        client.onLoadFinished(xWalkWebView, sStartUrl);
                    }
                }

                break;
            case CANCEL_LOITER://取消Loiter
                UnPaused();
                break;
        }

        super.onEventMainThread(event);
    }


    private void back() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // In flight the page is asked to show its back tip instead of closing the screen.
        if (isFlying) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("special_tips", "back", false)));
        } else
            back();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }
        // The processing thread is started again here because onPause may have stopped it.
        initProcessingThread();
        // Unless the copter is returning home, a resumed screen after a GPS mode change starts
        // paused, with voice. setPaused still checks connection, flight and arming.
        if (CopterClient.mode != FlightMode.RTL) {
            if (copterClient.isAlreadyChangeGpsMode()) {// 切换了模式
                setPaused(true, true);
            }
        }

        isSay = true;
        CURRENT_VERSION = 1;

    }

    /**
     * Works only while connected, flying and after a GPS mode change. During a low-battery return
     * that has not yet reached landing, any urgent loiter is cleared and isPaused is ignored.
     * Otherwise, when armed and not in NORMAL mode, the page is told first, then the flag is set.
     * Example: isPaused true in ALT_HOLD sets loiter and the flag, and speaks when isSay is true.
     */
    private void setPaused(boolean isPaused, boolean isSay) {
        if (copterClient.isCopterConnected()) {
            if (isFlying) {
                if (copterClient.isAlreadyChangeGpsMode()) {// 切换了模式
                    if (copterClient.isLowBatteryRTL() && !copterClient.isLowBatteryLand()) {//低电量返航需要继续在便携板上控制 AvatarLoiter模式
                        //记录这个状态，切换到其它模式时，不会发生影响
                        if (AvatarThread.isUrgentLoiter) {
                            AvatarThread.isUrgentLoiter = false;
                            setPausedStatus(false);
                        }
                    } else {
                        if (CopterClient.armed) {

                            if (CopterClient.mode != FlightMode.NORMAL) {
                                setPausedStatus(isPaused);
                                //暂定仅在Loiter模式下才支持设置
                                if (isPaused) {
                                    setLoiter();
                                    AvatarThread.isUrgentLoiter = true;
                                    if (isSay) {
                                        VoiceUtil.getInstance().speak(getString(R.string.urgentLoiter_text));
                                    }
                                } else {
                                    AvatarThread.isUrgentLoiter = false;
                                    if (isSay) {
                                        VoiceUtil.getInstance().speak(getString(R.string.not_urgentLoiter_text));
                                    }
                                }
                            }

                        }

                    }
                }
            }

        }
    }

    /**
     * Clears the pause on the page and in AvatarThread without the connection or flight checks
     * that setPaused makes.
     */
    private void UnPaused() {
        EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setpaused", "0", true)));
        AvatarThread.isUrgentLoiter = false;
    }

    /**
     * The page is told about the pause only after startup, once the copter is flying and under GPS
     * control.
     */
    private void setPausedStatus(boolean status) {
        //添加两个条件，系统启动之初，setpaused 不发送 没启用GPS驾驶权之前也不发
        if (copterClient.isCopterConnected()) {
            if (isFlying && copterClient.isAlreadyChangeGpsMode()) {
                MessageEvent event = new MessageEvent();
                if (status) {
                    event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    event.setArgs(getMessage("setpaused", "1", true));
                    // hidePushBtn is posted before the setpaused event itself.
                    EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("hidePushBtn", "", true)));
                } else {
                    event.setEventType(EventType.SEND_MESSAGE_TO_UI);
                    event.setArgs(getMessage("setpaused", "0", true));
                }
                EventBus.getDefault().post(event);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean flag = isScreenOn();
        LogUtils.d("onPause");
        LogUtils.d("activity= flag=" + flag);
        // Both output channels are reset to 1500 as soon as the screen is left.
        CopterClient.ch1out = 1500;
        CopterClient.ch2out = 1500;
        // Armed without a GPS mode change, the processing thread keeps running. Otherwise it is
        // stopped, and when armed after a mode change the copter is also paused.
        if (CopterClient.armed) {
            if (copterClient.isAlreadyChangeGpsMode()) {// 切换了模式
                destroyProcessingThread();
                setPaused(true, true);
            }
        } else {
            destroyProcessingThread();
        }


        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }

        isSay = false;

        LogUtils.d("end onPause");
    }

    @SuppressWarnings("deprecation")
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean flag = false;
        // isInteractive is used above API 19, and the deprecated isScreenOn below that. The result
        // is only logged in onPause.
        if (Build.VERSION.SDK_INT > 19) {
            flag = pm.isInteractive();
        } else {
            flag = pm.isScreenOn();
        }
        return flag;
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("onDestroy");
        super.onDestroy();
        // When armed after a GPS mode change, an existing urgent loiter is re-applied silently,
        // and sending is blocked.
        if (CopterClient.armed) {
            if (copterClient.isAlreadyChangeGpsMode()) {// 切换了模式
                if (AvatarThread.isUrgentLoiter) {
                    //注意这里并不是点击了Loiter
                    setPaused(true, false);
                }
                canSendMessage = false;
            }
        }
        if (xWalkWebView != null) {
            // The view is destroyed and set to null, so that the null checks in onResume and
            // onPause skip it afterwards.
            xWalkWebView.onDestroy();
            xWalkWebView = null;
        }
        isSay = false;

    }

}
