/*
 * Hosts a Crosswalk web page as the flight-control UI and turns the URLs that page navigates to
 * into copter commands. The resource client intercepts every navigation except the start URL,
 * parses it with getCommand and dispatches it through HandleCommand. Outgoing messages go out as
 * EventBus SEND_MESSAGE_TO_UI events and are forwarded to sendMessage. Sensor callbacks keep
 * phoneInBear current, and processing() reads it to throttle rotate messages, report arm and link
 * changes, and turn two stick channels into heading-relative outputs. The static isSetChannel flag
 * is cleared by flyTo and set by Loiter, Land and setchannel commands, and it decides whether
 * processing pushes channels.
 */
package com.app.elralio.copter.activitys.ghost;

import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.Convert_XY;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.event.Command;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.AvatarThread;
import com.app.elralio.copter.thread.FollowMeThread;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.VoiceUtil;
import com.app.elralio.copter.utils.file.ConfigFile;
import com.app.elralio.copter.utils.file.SoFile;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class StandardActivity extends GhostBaseActivity {
    /**
     * 是否开始设置通道值
     */
    private static boolean isSetChannel = true;
    /**
     * Last channel pair sent by the page. It is replaced only when exactly two channels arrive,
     * and processing() reads it on each pass.
     */
    List<Command.Channel> channels;
    /**
     * Time in milliseconds of the last setRotate message, used for the 80 ms throttle in
     * processing().
     */
    private long lastSendRotateTime;
    /**
     * Becomes true once the start page has finished loading, and false again in onDestroy.
     */
    boolean canSendMessage = false;
    XWalkResourceClient client = null;
    /**
     * Makes the load-finished setup run once, whether it is triggered by the real callback or by
     * the WEBVIEW_LOADFINISHED replay.
     */
    boolean isInitSetting = false;
    /**
     * Armed state seen on the previous pass, so unlockevent fires only when the copter goes from
     * unarmed to armed.
     */
    boolean isArmed = false;
    /**
     * Stores 1 for connected and 0 for not connected. Starting at 2 matches neither, so the first
     * pass always sends a showBluetooth message.
     */
    private int lastWifiStatus = 2;
    /**
     * Bearing included in the last setRotate message, compared against the current bearing for the
     * 1-degree threshold.
     */
    private float lastPhoneInBearValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If inflating the layout throws, the Crosswalk core library file is loaded and inflation
        // is retried once. A second failure is not caught.
        try {
            setContentView(R.layout.activity_ghost_layout);
        } catch (Throwable e) {
            e.printStackTrace();
            ConfigFile file = new SoFile(ConfigFile.XWALK_CORE_NAME);
            file.load();
            //拿到so并设置so路径后继续执行
            setContentView(R.layout.activity_ghost_layout);
        }
        // Must be set before initWebView, because the client compares URLs against it and the
        // first load uses it.
        StandardActivity.sStartUrl =  "file:///android_asset/html/pointtogotest.html";
        ViewUtils.inject(this);
        initWebView();
        initScreenOn();
        CURRENT_VERSION = 2;
        cleanMode();
        AvatarThread.isUrgentLoiter = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (xWalkWebView != null) {
            xWalkWebView.onDestroy();
            xWalkWebView = null;
        }
        // Cleared after the view is released. canSendMessage is set true only by the load-finished
        // path.
        canSendMessage = false;
        isSay = false;
    }

    /**
     * webview的初始化工作
     */
    private void initWebView() {
        copterSetting = copterUtil.getCopterSetting();
        if(copterSetting == null){
            //拿不到设置时使用默认值
            copterSetting=CopterSetting.getDefault();
        }
        xWalkWebView = (XWalkView) findViewById(R.id.xwalkWebView);
        // Remote debugging of the web view is enabled only when the app is built debuggable.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        xWalkWebView.setLayerType(XWalkView.LAYER_TYPE_HARDWARE, null);
        // Returning false lets the start URL load normally. Any other URL is treated as a command
        // and its navigation is cancelled by returning true.
        client = new XWalkResourceClient(xWalkWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                if (StandardActivity.sStartUrl.equals(url)) {
                    return false;
                } else {
                    HandleCommand(getCommand(url));
                    return true;
                }
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                // Only the first finished load of the start URL enables messaging. Reloads and
                // other pages change nothing.
                if (StandardActivity.sStartUrl.equals(url)&&!isInitSetting) {
                    canSendMessage = true;
                    isInitSetting = true;
                    isSay=true;
                }
            }
        };
        xWalkWebView.setResourceClient(client);
        xWalkWebView.load(sStartUrl, null);
    }

    private void HandleCommand(Command command) {
        // Until a youcansetexceptmap command has arrived, every other command is ignored, and a
        // null command is always ignored.
        if ((youcansetexceptmap || command == Command.youcansetexceptmap) && command != null)
            switch (command) {
                case unlock:
                    unLock();
                    break;
                case takeoff:
                    takeOff();
                    break;
                case lock:
                    lock();
                    break;
                case setchannel:
                    // Two channels are stored for processing(), and a single channel goes to the
                    // single-channel overload. Any other count only sets isSetChannel.
                    isSetChannel = true;
                    if (command.getChannels().size() == 2) {
                        setChannel(command.getChannels());
                    } else if (command.getChannels().size() == 1) {
                        setChannel(command.getChannels().get(0));
                    }
                    break;
                case rtl:
                    RTL();
                    break;
                case land:
                    Land();
                    break;
                case follow:
                    follow();
                    break;
                case flyto:
                    flyTo(command.getFlyToPoint());
                    break;
                case back:
                    finishActivity();
                    break;
                case loiter:
                    Loiter();
                    VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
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
                case lowbattery:
                    lowBattery();
                    break;
                case indoornopoint:
                    indoorNopPoint();
                    break;
                case indoornopause:
                    indoorNoPause();
                    break;
                case indoornogps:
                    indoorNoGPS();
                    break;
                case youcansetmap:
                    // setMapType runs on a new thread after a 300 ms sleep. An interrupt during
                    // the sleep skips it.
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
                case youcansetexceptmap:
                    // The flag is set before initSetting, so every later command passes the gate
                    // in HandleCommand.
                    youcansetexceptmap = true;
                    initSetting();
                    setGimbalheading();
                    break;
                case stopVideo:
                    stopVideo();
                    break;
                case startVideo:
                    startVideo();
                    break;
                case takePhoto:
                    takePhoto();
                    break;
                case newUnlock:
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

    @Override
    public void setChannel(List<Command.Channel> channels) {

        // A list of any other size leaves the previously stored pair in place.
        if (channels.size() == 2)
            this.channels = channels;

    }

    private void back() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // While flying, back navigation is refused and the page is sent a special_tips/back
        // message instead.
        if (isFlying) {
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("special_tips", "back", false)));
        } else {
            back();
        }

    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SEND_MESSAGE_TO_UI:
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
                // Replays the load-finished callback for the start URL, so setup also happens if
                // the real callback did not run. isInitSetting prevents it from running twice.
                if (!isInitSetting) {
                    client.onLoadFinished(xWalkWebView, sStartUrl);
                }
                break;
            default:
                break;
        }
        // The superclass handler runs after the local handling, for every event type including the
        // default case.
        super.onEventMainThread(event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (sensorFusion != null) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.setAccel(event.values);
                    // Orientation is recalculated only on accelerometer updates. Magnetometer
                    // values are just stored, and gyroscope events go to gyroFunction.
                    sensorFusion.calculateAccMagOrientation();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorFusion.setMagnet(event.values);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    sensorFusion.gyroFunction(event);
                    break;
            }

            // Converts the azimuth from radians to degrees, so PI/2 becomes 90, and then adjusts
            // it with optimizeAzimuth. This runs for every sensor event.
            phoneInBear = (float) (sensorFusion.getAzimuth() / Math.PI * 180);
            phoneInBear = sensorFusion.optimizeAzimuth(phoneInBear);

        }
    }


    @Override
    protected void processing() {
        super.processing();
        long currentTime = System.currentTimeMillis();
        // A rotate message goes out only if more than 80 ms have passed and the bearing has moved
        // by more than 1 degree. The value sent is phoneInBear + 90, so a bearing of 30 sends
        // "120.0".
        if (currentTime - lastSendRotateTime > 80 && Math.abs(lastPhoneInBearValue - phoneInBear) > 1) {
            lastSendRotateTime = currentTime;
            lastPhoneInBearValue = phoneInBear;
            EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("setRotate", "" + (phoneInBear + 90), true)));
        }
        if (copterClient.armed && !isArmed) {
            isArmed = true;
            // An unlockevent is reported only for an arming that happens on the ground.
            if (!isFlying)
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("unlockevent", "1", true)));
        } else if (!copterClient.armed && isArmed) {
            isArmed = false;
        }

        if (bFollowMe) {
            try {
                // On each pass while follow-me is on, an empty string is queued to FollowMeThread.
                FollowMeThread.Follow_queue.put("");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (BaseActivity.copterClient != null) {
            // showBluetooth is sent only when the link state differs from the last one reported.
            if (isConnectBluetooth() && lastWifiStatus != 1) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "1", true)));
                lastWifiStatus = 1;
            } else if (!isConnectBluetooth() && lastWifiStatus != 0) {
                EventBus.getDefault().post(new MessageEvent(EventType.SEND_MESSAGE_TO_UI, getMessage("showBluetooth", "0", true)));
                lastWifiStatus = 0;
            }
        }
        // Stick input is converted only while the link is up and follow-me is off.
        if (isConnectBluetooth() && !bFollowMe) {
            if (channels != null && channels.size() == 2) {
                //只有在降落或定点姿态下才允许改变速度
                if (copterClient.mode == FlightMode.LOITER || copterClient.mode == FlightMode.LAND) {
                    Command.Channel ch1 = null;
                    Command.Channel ch2 = null;
                    if (channels.size() == 2) {
                        ch1 = channels.get(0);
                        ch2 = channels.get(1);
                    }

                    if (ch1 != null && ch2 != null) {
                        // Values from 1495 to 1505 on both sticks count as centred. The outputs
                        // are set to 1500 and SetChannel12 is not called.
                        if (ch1.getValue() >= 1495 && ch1.getValue() <= 1505 && ch2.getValue() >= 1495 && ch2.getValue() <= 1505) {
                            copterClient.ch1out = 1500;
                            copterClient.ch2out = 1500;
                        } else {
                            // Rotates the stick input by the copter-to-phone bearing difference.
                            // For example, a copter bearing of 100 and a phone bearing of 10 give
                            // an angle of 0. Note that ch2 is passed before ch1.
                            double noheadAngle = copterInBear - phoneInBear - 90;
                            Convert_XY noheadXY = NoheadConvert(ch2.getValue(), ch1.getValue(), noheadAngle);
                            copterClient.SetChannel12(noheadXY.X, noheadXY.Y);
                            copterClient.ch1out = (short) (noheadXY.X);
                            copterClient.ch2out = (short) (noheadXY.Y);
                        }
                    }
                }

            } else if (copterClient.isCopterConnected() && copterClient.mode == FlightMode.LAND) {
                copterClient.ch1out = 1500;
                copterClient.ch2out = 1500;
            }
            // SetChannel is called on every pass while isSetChannel is true.
            if (isSetChannel) {
                copterClient.SetChannel();

            }
        }
    }

    @Override
    public void flyTo(LatLng latLng) {
        // Cleared before delegating, so processing stops calling SetChannel until Loiter, Land or
        // a setchannel command sets it again. The flag is static and shared by all instances.
        isSetChannel = false;
        super.flyTo(latLng);
    }

    @Override
    public void Loiter() {
        // Loiter and Land both turn channel pushing back on before delegating.
        isSetChannel = true;
        super.Loiter();
    }

    @Override
    public void Land() {
        isSetChannel = true;
        super.Land();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (xWalkWebView != null) {
            xWalkWebView.resumeTimers();
            xWalkWebView.onShow();
        }
        // Any existing processing thread is destroyed before a new one is started.
        destroyProcessingThread();
        initProcessingThread();

        isSay=true;
        CURRENT_VERSION = 2;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (xWalkWebView != null) {
            xWalkWebView.pauseTimers();
            xWalkWebView.onHide();
        }
        destroyProcessingThread();
        isSay=false;
        // Leaving the screen while flying switches the copter to loiter and announces it, unless
        // it is already in RTL mode.
        if (isFlying&&copterClient.mode != FlightMode.RTL) {
            setLoiter();
            VoiceUtil.getInstance().speak(getString(R.string.speak_Loiter_text));
        }
    }
}
