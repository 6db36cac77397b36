/*
 * Runs the home screen of a copter controller app: on create it injects views, queues a settings
 * read for DataBaseThread, and checks on a background thread whether the device location is in
 * China. Each onResume walks a stored guide step through a disclaimer dialog and up to five
 * overlay hints before the version check. It also starts a shared 50 ms processing thread and
 * requests flight totals, and onPause stops that thread. Button clicks open the Bluetooth dialog,
 * settings, chat, help, camera and flight screens. Flight screens need a connected copter and a
 * known PID, and may wait for a START_ACTIVITY event while a progress dialog shows. Bus events
 * fill static state on GhostBaseActivity, update the totals and copter image, and count unread
 * chat messages.
 */
package com.app.elralio.copter.activitys;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.activitys.ThumbnailActivity;
import com.app.elralio.copter.activitys.fragments.CopterSettingFragment;
import com.app.elralio.copter.activitys.ghost.AvatarActivity;
import com.app.elralio.copter.activitys.ghost.StandardActivity;
import com.app.elralio.copter.activitys.ghost.WayPointActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.animation.AnimationUtil;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.BadgeBean;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.CopterData;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.bean.Parameter;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.dialog.BluetoothDialog;
import com.app.elralio.copter.dialog.MyProgressDialog;
import com.app.elralio.copter.dialog.PromptDialog;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.AvatarThread;
import com.app.elralio.copter.thread.DataBaseThread;
import com.app.elralio.copter.utils.CommonUtils;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.LocationUtils;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.VoiceUtil;
import com.app.elralio.copter.utils.file.IOUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.FlightMode;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.IOException;
import java.util.Map;

public class HomePage2Activity extends BaseActivity {
    boolean isGetIPMsg = false;
    boolean hadVisibleRedPoint = false;
    /**
     * Page of the non-Chinese disclaimer dialog: 0 shows the first text with a Next button, 1
     * shows the second text with the checkbox, and a click on page 1 closes the dialog.
     */
    private int disclaimerStep = 0;
    /**
     * Static, so once enterApp sets it the version check is not repeated for the rest of the
     * process, even when the activity is recreated.
     */
    private static boolean isInitial = false;
    @ViewInject(R.id.btn_avatar)
    Button btn_avatar;//悬浮飞行
    @ViewInject(R.id.bg_earth)
    ImageView bg_earth;
    @ViewInject(R.id.btn_standard)
    Button btn_standard;//标准飞行
    @ViewInject(R.id.btn_search_bluetooth)
    Button btn_search_bluetooth;
    @ViewInject(R.id.btn_chat)
    Button btn_chat;
    @ViewInject(R.id.btn_app_store)
    Button btn_app_store;
    @ViewInject(R.id.btn_setting)
    Button btn_setting;//设置
    @ViewInject(R.id.btn_more_play)
    Button btn_more_play;
    @ViewInject(R.id.tv_total_distance)
    TextView tv_total_distance;
    @ViewInject(R.id.tv_total_time)
    TextView tv_total_time;
    @ViewInject(R.id.tv_total_height)
    TextView tv_total_height;
    @ViewInject(R.id.home_page2_change_copter)
    Button btn_change_copter;
    @ViewInject(R.id.ll_newMessage)
    LinearLayout ll_newMessage;
    @ViewInject(R.id.tv_message_count)
    TextView tv_message_count;
    @ViewInject(R.id.scrollView)
    ScrollView scrollView;
    @ViewInject(R.id.btn_camara)
    Button btn_camara;
    @ViewInject(R.id.btnWayPoint)
    Button btnWayPoint;//航点

    @ViewInject(R.id.rlGuide1)
    private RelativeLayout rlGuide1;
    @ViewInject(R.id.rlGuide2)
    private RelativeLayout rlGuide2;
    @ViewInject(R.id.rlGuide3)
    private RelativeLayout rlGuide3;
    @ViewInject(R.id.rlGuide4)
    private RelativeLayout rlGuide4;
    @ViewInject(R.id.rlGuide5)
    private RelativeLayout rlGuide5;


    PromptDialog promptDialog = null;
    MyProgressDialog progressDialog = null;
    /**
     * PID string of the connected copter, set on READ_PID_DONE and read by isGhost1; null means
     * none has been read in this process.
     */
    public static String myPid = null;
    /**
     * Time in ms of the last back press that showed the exit toast; 0 until the first press.
     */
    long exitTime = 0;

    /**
     * Flight screen to open later, stored when a flight button is pressed before the firmware
     * version is known; START_ACTIVITY launches it, and it keeps its value after use.
     */
    private Class startActivity = null;

    /**
     * Messages counted since the new-message banner last became visible.
     */
    int unReadMessage = 0;

    /**
     * 处理线程相关
     */
    protected static boolean processingFlag = false;
    /**
     * Both are static, so every instance of this activity shares one loop flag and one thread
     * reference.
     */
    protected static ProcessingThread processingThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page2);
        // Views must be injected before initView, which uses scrollView and the buttons.
        ViewUtils.inject(this);
        initView();
        getLocation();
    }

    /**
     * Called on each onResume, so hiding buttons and resuming the guide happen every time the
     * screen returns.
     */
    private void init() {
        int guideStep = 6;
        if (!Boolean.valueOf(PropertiesUtils.SWITCH_IM.value())) {
            guideStep = 5;
            btn_chat.setVisibility(View.GONE);
        }
        if (!Boolean.valueOf(PropertiesUtils.SWITCH_BALL_CAMERA.value())) {
            btn_camara.setVisibility(View.GONE);
        }
        // The last guide step is 6, or 5 when IM is off because the chat overlay is then skipped;
        // a stored step at or below that resumes the guide, otherwise the version check runs once
        // per process. Example: IM off and stored step 6 gives 6 > 5, so enterApp is called.
        if (PreferenceUtil.getInt("prefrenceGuideStep") <= guideStep) {
            checkGuideStep();
        } else if (!isInitial) {
            enterApp();
        }
        if (!Boolean.valueOf(PropertiesUtils.SWITCH_FLIGHT_PLANNING.value())) {
            btnWayPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Takes one location from LocationUtils, and stores nothing when none is available. Otherwise
     * a background thread checks the point against China and saves one of two fixed strings under
     * "area" in both preferences and the app cache. It then removes the location listener.
     */
    private void getLocation() {
        LocationUtils locationUtils = LocationUtils.getInstance(this);

        Location location = locationUtils.showLocation();

        if (location != null) {
            final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            final String address = "纬度：" + location.getLatitude() + "经度：" + location.getLongitude();
            Thread getArea = new Thread(new Runnable() {

                @Override
                public void run() {
                    String result = CommonUtils.isInChina(latLng)? "中国": "不是中国";
                    PreferenceUtil.putString("area", result);
                    App.getInstance().getCache().put("area", result);
                    Log.d("FLY.onCreate", address + " result=" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Listener removal is posted back to the UI thread rather than done on
                            // the worker.
                            LocationUtils.getInstance(HomePage2Activity.this).removeLocationUpdatesListener();
                        }
                    });
                }
            });

            getArea.start();
        }
    }

    private void enterApp() {
        // Set before the version check so a later init in the same process goes no further than
        // the guide check.
        isInitial = true;
        VersionUpdateActivity.checkAppVersion(this);
    }

    private void setGuideStep(int step) {
        // Persisted, so the guide resumes at the same step after a restart.
        PreferenceUtil.putInt("prefrenceGuideStep", step);
    }

    /**
     * Shows the screen for the stored step: 1 or below opens the disclaimer, 2 to 6 show overlays
     * 1 to 5, and any other value shows nothing. Step 6 also shows nothing when IM is off, since
     * the chat button is then hidden.
     */
    private void checkGuideStep() {
        if (PreferenceUtil.getInt("prefrenceGuideStep") <= 1) {
            showDisClamers();
        } else if (PreferenceUtil.getInt("prefrenceGuideStep") == 2) {
            rlGuide1.setVisibility(View.VISIBLE);
        } else if (PreferenceUtil.getInt("prefrenceGuideStep") == 3) {
            rlGuide2.setVisibility(View.VISIBLE);
        } else if (PreferenceUtil.getInt("prefrenceGuideStep") == 4) {
            rlGuide3.setVisibility(View.VISIBLE);
        } else if (PreferenceUtil.getInt("prefrenceGuideStep") == 5) {
            rlGuide4.setVisibility(View.VISIBLE);
        } else if (PreferenceUtil.getInt("prefrenceGuideStep") == 6) {
            if (Boolean.valueOf(PropertiesUtils.SWITCH_IM.value()))
                rlGuide5.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a full-screen dialog that cannot be cancelled, so the only way out is the Enter
     * button. A Chinese locale gets one page; otherwise two pages are shown in turn, tracked by
     * disclaimerStep. Closing it stores step 2 and shows the first overlay.
     */
    private void showDisClamers() {
        final Dialog dialog = new AlertDialog.Builder(this, R.style.Dialog_Fullscreen).create();
        dialog.show();
        Window window = dialog.getWindow();
        dialog.setCancelable(false);
        // The content view is set on the dialog's window after show has been called.
        window.setContentView(R.layout.dialog_disclamers);
        final TextView tvDisclaimers = (TextView) window.findViewById(R.id.tvDisclaimers);
        tvDisclaimers.setMovementMethod(new ScrollingMovementMethod());
        tvDisclaimers.setText(Html.fromHtml(getDisclamerText(0)));
        final TextView tvEnter = (TextView) window.findViewById(R.id.tvEnter);
        final CheckBox cbEnter = (CheckBox) window.findViewById(R.id.cbEnter);
        cbEnter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enter is usable only while the checkbox is ticked.
                if (isChecked)
                    tvEnter.setEnabled(true);
                else
                    tvEnter.setEnabled(false);
            }
        });
        final TextView tvDisclaimer = (TextView) window.findViewById(R.id.tvDisclaimer);
        // Non-Chinese first page: the checkbox label is hidden and the button reads Next, with
        // disclaimerStep reset to 0 in case the dialog is shown again.
        if (!StringUtil.isChinese()) {
            disclaimerStep = 0;
            tvDisclaimer.setVisibility(View.GONE);
            tvEnter.setText(getResources().getString(R.string.next));
        }
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click on the non-Chinese dialog swaps in the second text, shows the
                // checkbox and its label with no drawable, and disables Enter until the box is
                // ticked. Any later click, and every click in a Chinese locale, closes the dialog
                // and advances the guide.
                if (disclaimerStep == 0 && !StringUtil.isChinese()) {
                    tvDisclaimers.setText(Html.fromHtml(getDisclamerText(1)));
                    tvDisclaimer.setVisibility(View.VISIBLE);
                    cbEnter.setVisibility(View.VISIBLE);
                    tvDisclaimer.setCompoundDrawables(null, null, null, null);
                    tvEnter.setText(getResources().getString(R.string.enter));
                    tvEnter.setEnabled(false);
                    disclaimerStep = 1;
                } else {
                    dialog.dismiss();
                    setGuideStep(2);
                    checkGuideStep();
                }
            }
        });

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 获取免责声明
     */
    private String getDisclamerText(int step) {
        try {
            byte[] bytes = null;
            if (StringUtil.isChinese())
                bytes = IOUtil.readFullBytes(getAssets().open("text/disclaimer_zh.html"));
            else
            {
                if (step == 0) {
                    bytes = IOUtil.readFullBytes(getAssets().open("text/disclaimer_en.html"));
                } else
                    bytes = IOUtil.readFullBytes(getAssets().open("text/important.html"));
            }
            // Decodes the bytes with the platform default charset.
            return new String(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void initView() {
        // The listener returns true and so consumes every touch, which keeps the user from
        // scrolling this view by hand.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        VoiceUtil.getInstance().init(HomePage2Activity.this);
        // The app store button is removed from the layout, while more play is hidden but keeps its
        // space.
        btn_app_store.setVisibility(View.GONE);
        btn_more_play.setVisibility(View.INVISIBLE);
        getCopterSetting();
    }

    private void getCopterSetting() {
        try {
            // Queues request code 1003 with no payload for DataBaseThread; if the put is
            // interrupted, the stack trace is printed and the request is not queued.
            DataBaseThread.DB_queue.put(new Type(1003, null));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void getCopterData() {
        CopterData.getCopterData().getCopterDataByNet();
    }

    /**
     * The ibSkip buttons close the current overlay, store the next step and show the next overlay
     * at once. Each ivGuide image also closes its overlay and stores the next step, then falls
     * through into the case below it and does what that case does: 1 Bluetooth dialog, 2 settings,
     * 3 standard flight, 4 help, 5 chat. It does not call checkGuideStep, so the next overlay
     * appears only when init runs again.
     */
    @OnClick({R.id.btn_setting, R.id.btn_avatar, R.id.btn_app_store, R.id.btn_more_play, R.id.btn_camara, R.id.btn_chat, R.id.btn_search_bluetooth, R.id.home_page2_change_copter, R.id.btn_standard, R.id.ibSkip1, R.id.ibSkip2, R.id.ibSkip3, R.id.ibSkip4, R.id.ibSkip5, R.id.ivGuide1, R.id.ivGuide2, R.id.ivGuide3, R.id.ivGuide4, R.id.ivGuide5, R.id.btnWayPoint, R.id.ll_newMessage, R.id.btnHelp})
    @Override
    public void OnClickEvent(View v) {
        switch (v.getId()) {
            case R.id.ibSkip1:
                rlGuide1.setVisibility(View.GONE);
                setGuideStep(3);
                checkGuideStep();
                break;
            case R.id.ibSkip2:
                rlGuide2.setVisibility(View.GONE);
                setGuideStep(4);
                checkGuideStep();
                break;
            case R.id.ibSkip3:
                rlGuide3.setVisibility(View.GONE);
                setGuideStep(5);
                checkGuideStep();
                break;
            case R.id.ibSkip4:
                rlGuide4.setVisibility(View.GONE);
                setGuideStep(6);
                checkGuideStep();
                break;
            case R.id.ibSkip5:
                rlGuide5.setVisibility(View.GONE);
                setGuideStep(7);
                checkGuideStep();
                break;
            case R.id.ivGuide1:
                rlGuide1.setVisibility(View.GONE);
                setGuideStep(3);
            case R.id.btn_search_bluetooth:
                BluetoothDialog bluetoothDialog = new BluetoothDialog(HomePage2Activity.this);
                // The earth animation is cleared before the dialog opens, and cancelling is turned
                // off after show so only the dialog's own controls close it.
                bg_earth.clearAnimation();
                bluetoothDialog.show();
                bluetoothDialog.setCancelable(false);
                break;
            case R.id.home_page2_change_copter:
                BluetoothDialog bluetoothDialog2 = new BluetoothDialog(HomePage2Activity.this);
                bluetoothDialog2.show();
                break;
            case R.id.ivGuide5:
                rlGuide5.setVisibility(View.GONE);
                setGuideStep(7);
            case R.id.btn_chat:
                openChatActivity();
                break;
            case R.id.btn_camara:
                startActivity(new Intent(this, ThumbnailActivity.class));
                break;
            case R.id.btnWayPoint:
                startActivity(new Intent(this, WayPointActivity.class));
                break;
            case R.id.btn_more_play:
                startActivity(new Intent(getApplicationContext(), MorePlayActivity.class));
                break;
            case R.id.btn_app_store:
                startActivity(new Intent(getApplicationContext(), AppStoreActivity.class));
                break;

            case R.id.ivGuide3:
                rlGuide3.setVisibility(View.GONE);
                setGuideStep(5);
            case R.id.btn_standard:
                // Both flight buttons need a connected copter. A PID of 222 or 122 opens the
                // screen at once, and so does a firmware version that has been read; otherwise the
                // target is stored for START_ACTIVITY. Example: connected, myPid null, firmware 0:
                // isGhost1 shows the prompt and returns false, hasReadFirmwareVersion sees the
                // prompt and skips the progress dialog, and StandardActivity is stored.
                if (!isCopterConnected()) break;
                if (isGhost1()) {
                    startActivity(new Intent(getApplicationContext(), StandardActivity.class));
                } else if (hasReadFirmwareVersion()) {
                    startActivity(new Intent(getApplicationContext(), StandardActivity.class));
                } else {
                    startActivity = StandardActivity.class;
                }
                break;

            case R.id.ivGuide2:
                rlGuide2.setVisibility(View.GONE);
                setGuideStep(4);
            case R.id.btn_setting:
                Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
                // Passes on whether the new-version marker is showing on this screen.
                if (HomePage2Activity.this.findViewById(R.id.tvNewVersion).getVisibility() == View.VISIBLE) {
                    intent.putExtra("haveNewFirmwareVersion", true);
                } else {
                    intent.putExtra("haveNotNewFirmwareVersion", false);
                }
                startActivity(intent);
                break;
            case R.id.btn_avatar:
                if (!isCopterConnected()) break;
                if (isGhost1()) {
                    startActivity(new Intent(getApplicationContext(), AvatarActivity.class));
                } else if (hasReadFirmwareVersion()) {
                    startActivity(new Intent(getApplicationContext(), AvatarActivity.class));
                } else {
                    startActivity = AvatarActivity.class;
                }
                break;
            case R.id.ivGuide4:
                rlGuide4.setVisibility(View.GONE);
                setGuideStep(6);
            case R.id.btnHelp:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.ll_newMessage:
                openChatActivity();
                break;
        }
    }

    /**
     * Returns true only when the inherited client exists and reports a connection. Otherwise it
     * shows a prompt whose button dismisses it, replacing the promptDialog reference.
     */
    private boolean isCopterConnected() {
        boolean result = false;
        if (copterClient != null && copterClient.isCopterConnected()) {
            result = true;
        }
        if (!result) {
            DialogMessage dialogMessage = new DialogMessage();
            dialogMessage.setTitle(getString(R.string.dialog_Prompt));
            dialogMessage.setMessage(getString(R.string.plane_unconnect));
            dialogMessage.setBtnRightTile(getString(R.string.dialog_confirm));
            dialogMessage.setBtnRightListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (promptDialog != null && promptDialog.isShowing()) {
                        promptDialog.dismiss();
                    }
                }
            });
            promptDialog = new PromptDialog(HomePage2Activity.this, dialogMessage);
            promptDialog.show();
        }

        return result;
    }

    /**
     * A firmware value of 0 counts as not yet read. In that case it shows a progress dialog unless
     * a prompt is already up, and returns false so the caller stores the pending screen.
     */
    private boolean hasReadFirmwareVersion() {
        boolean firmwareVersionValue2 = GhostBaseActivity.firmwareVersionValue == 0;
        if (firmwareVersionValue2) {
            if (promptDialog == null || !promptDialog.isShowing()) {
                progressDialog = new MyProgressDialog(this, getString(R.string.reading_copter_setting_text));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
        return !firmwareVersionValue2;
    }

    /**
     * Clears ChatActivity2's current user, then opens chat, or login when not logged in. Either
     * way the red point and the banner are reset.
     */
    private void openChatActivity() {
        ChatActivity2.currentUser = null;
        if (CopterUtil.newInstance().getElralioNet().isLogin()) {
            startActivity(new Intent(getApplicationContext(), ChatActivity2.class));
        } else {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
        btn_chat.setBackgroundResource(R.drawable.home_page2_btn_message);
        ll_newMessage.setVisibility(View.GONE);
    }

    ;

    @Override
    protected void onResume() {
        super.onResume();
        // Order on resume: guide state, then the processing thread, then a network request for
        // totals.
        init();
        initProcessingThread();
        getCopterData();
    }

    @Override
    protected void onPause() {
        // Location updates are removed only when the activity is closing, not on an ordinary
        // pause.
        if(isFinishing()) {
            LocationUtils.getInstance(this).removeLocationUpdatesListener();
        }
        super.onPause();
        // Ends the loop on every pause and onResume starts it again, so processing runs mainly
        // while this screen is in front.
        destroyProcessingThread();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void closeBluetooth() {
        // Turns the default Bluetooth adapter off if it is on; called only on exit.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().disable();
        }
    }

    ;

    /**
     * Back needs two presses within 3000 ms to exit. Example: with exitTime 0, a press at 10000
     * shows the toast and stores 10000. A press at 11500 comes 1500 ms later, so Bluetooth is
     * turned off, the activity finishes and the process ends. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - exitTime) > 3000) {
                Toast.makeText(this, getString(R.string.again_to_exit), Toast.LENGTH_LONG).show();
                exitTime = System.currentTimeMillis();
            } else {
                closeBluetooth();
                finish();
                System.exit(0);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Reads the static myPid. With no PID it shows the unconnected prompt and returns false;
     * otherwise only 222 and 122 return true.
     */
    private boolean isGhost1() {
        boolean result = false;
        if (myPid == null) {
            DialogMessage dialogMessage = new DialogMessage();
            dialogMessage.setTitle(getString(R.string.dialog_Prompt));
            dialogMessage.setMessage(getString(R.string.plane_unconnect));
            dialogMessage.setBtnRightTile(getString(R.string.dialog_confirm));
            dialogMessage.setBtnRightListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (promptDialog != null && promptDialog.isShowing()) {
                        promptDialog.dismiss();
                    }
                }
            });
            promptDialog = new PromptDialog(HomePage2Activity.this, dialogMessage);
            promptDialog.show();
        } else {
            if (StringUtil.equals(myPid, "222") || StringUtil.equals(myPid, "122")) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // The earth spins only while the window has focus, and stops when a dialog or another
        // screen takes focus.
        if (hasFocus) {
            Animation animation = AnimationUtil.rotation(getResources().getInteger(R.integer.earth_rotation_time), -1);
            bg_earth.startAnimation(animation);
        } else bg_earth.clearAnimation();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Handles bus events on the main thread and passes each one on to the base class afterwards.
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case PAIRING:
                LogUtils.d("PAIRING");
                copterClient.startpair();
                break;
            case STOP_PAIR:
                copterClient.stoppair();
                break;
            case READ_COPTER_SETTING_SUCCESS:
                CopterSetting copterSetting = (CopterSetting) event.getArgs();
                // A null setting falls back to the default, so this event never leaves
                // GhostBaseActivity.copterSetting null.
                if (copterSetting == null) {
                    GhostBaseActivity.copterSetting = CopterSetting.getDefault();
                } else {
                    GhostBaseActivity.copterSetting = copterSetting;
                }

                break;
            case GET_PARAMETER:
                Parameter parameter = (Parameter) event.getArgs();
                switch (parameter.getType()) {
                    case PARAMETER:
                        // Each pitch rate gain is also stored under the matching roll key with the
                        // same value. STB_PIT_P is stored alone and other keys are ignored.
                        // READ_PID_DONE later derives the PID from this map.
                        if (StringUtil.equals(parameter.getKey(), "RATE_PIT_D")) {
                            GhostBaseActivity.readPidMap.put("RATE_PIT_D", parameter.getValue());
                            GhostBaseActivity.readPidMap.put("RATE_RLL_D", parameter.getValue());
                        } else if (StringUtil.equals(parameter.getKey(), "RATE_PIT_P")) {
                            GhostBaseActivity.readPidMap.put("RATE_PIT_P", parameter.getValue());
                            GhostBaseActivity.readPidMap.put("RATE_RLL_P", parameter.getValue());
                        } else if (StringUtil.equals(parameter.getKey(), "RATE_PIT_I")) {
                            GhostBaseActivity.readPidMap.put("RATE_PIT_I", parameter.getValue());
                            GhostBaseActivity.readPidMap.put("RATE_RLL_I", parameter.getValue());
                        } else if (StringUtil.equals(parameter.getKey(), "STB_PIT_P")) {
                            GhostBaseActivity.readPidMap.put("STB_PIT_P", parameter.getValue());
                        }
                        break;
                }
                break;
            case GET_COPTER_DATA:
                Map<String, String> maps = (Map<String, String>) event.getArgs();
                if (maps != null) {
                    // Distance and seconds are converted for display and replace the "--" in each
                    // template; height is shown as received.
                    String distance = StringUtil.meterToKM(maps.get("distance"));
                    String seconds = StringUtil.secondToMinute(maps.get("seconds"));
                    String height = maps.get("height");
                    tv_total_distance.setText(getString(R.string.home_page_1_text).replace("--", distance));
                    tv_total_time.setText(getString(R.string.home_page_2_text).replace("--", seconds));
                    tv_total_height.setText(getString(R.string.home_page_3_text).replace("--", height));
                }
                break;
            case READ_PID_DONE:
                String pid = CopterSettingFragment.CopterInfo.getPID(GhostBaseActivity.readPidMap);
                // myPid is set even when blank. The copter image, the disabled search button and
                // the visible change button apply only when the PID appears in the known list.
                myPid = pid;
                if (!StringUtil.isBlank(pid)) {
                    for (String p : CopterSettingFragment.CopterInfo.pids) {
                        if (StringUtil.equals(p, pid)) {
                            setCopterImage(pid);
                            btn_search_bluetooth.setEnabled(false);
                            btn_change_copter.setVisibility(View.VISIBLE);
                        }
                    }
                }

                break;
            case MESSAGE_RECEIVED:
                LogUtils.d("runningActivity" + runningActivity);
                messageRev((ChatDetailBean) event.getArgs());
                break;
            case SET_COPTER_SETTING_DONE:
                String pid2 = (String) event.getArgs();
                if (!StringUtil.isBlank(pid2)) {
                    setCopterImage(pid2);
                }
                break;
            case IMAGE_REV:
                messageRev((ChatDetailBean) event.getArgs());
                break;
            case REQUEST_ADD_FRIEND:
                // A friend request carries no message bean, so messageRev only shows the banner
                // and the red point.
                messageRev(null);
                break;
            case DISAPPEAR_RED_POINT:
                hadVisibleRedPoint = false;
                break;
            case START_ACTIVITY:
                // Goes on only when no prompt is showing and a progress dialog from
                // hasReadFirmwareVersion is up. It then opens the stored screen, if any, and
                // closes the progress dialog.
                if ((promptDialog != null && promptDialog.isShowing()) || (progressDialog == null || !progressDialog.isShowing())) {
                    break;
                }
                if (startActivity != null) {
                    startActivity(new Intent(getApplicationContext(), startActivity));
                }
                progressDialog.dismiss();
                break;
            case CLOSE_OTHER_WINDOW:
                if (promptDialog != null && promptDialog.isShowing()) {
                    promptDialog.dismiss();
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                break;
        }
        super.onEventMainThread(event);
    }

    /**
     * Does nothing while runningActivity names one of the three chat screens. When the banner
     * becomes visible the count restarts at 0. A message bean also bumps that user's badge count,
     * which is kept as a string: "2" becomes "3" and a new user starts at "1". A null bean sets
     * the red-point background instead.
     */
    private void messageRev(ChatDetailBean chatDetailBean) {
        if (!StringUtil.equals(runningActivity, ChatActivity2.class.getSimpleName())
                && !StringUtil.equals(runningActivity, ChatPortActivity.class.getSimpleName())
                && !StringUtil.equals(runningActivity, SearchFriendActivity.class.getSimpleName())) {
            if (chatDetailBean != null) {
                if (ll_newMessage.getVisibility() != View.VISIBLE) {
                    ll_newMessage.setVisibility(View.VISIBLE);
                    unReadMessage = 0;
                }
                BadgeBean badgeBean = ChatActivity2.badgeBeans.get(chatDetailBean.getUserId());
                if (badgeBean == null) {
                    ChatActivity2.badgeBeans.put(chatDetailBean.getUserId(), new BadgeBean(chatDetailBean.getUser(), "1"));
                } else {
                    int count = Integer.parseInt(badgeBean.getCount()) + 1;
                    badgeBean.setCount("" + count);
                }
                unReadMessage++;
            } else {
                if (ll_newMessage.getVisibility() != View.VISIBLE) {
                    ll_newMessage.setVisibility(View.VISIBLE);
                    unReadMessage = 0;
                }
                unReadMessage++;
                btn_chat.setBackgroundResource(R.drawable.home_page2_btn_message_redpoint);
            }
        }
    }

    ;

    /**
     * PID 0 resets to the unconnected state: search is enabled, the default image is shown, the
     * change button is hidden, readPID is set and the PID map is cleared. Other listed PIDs pick
     * their own image, while 000, 001 and any unknown PID use the _211 image.
     */
    private void setCopterImage(String pid) {
        if (StringUtil.equals(pid, "0")) {
            btn_search_bluetooth.setEnabled(true);
            btn_search_bluetooth.setBackgroundResource(R.drawable.home_page2_copter);
            btn_change_copter.setVisibility(View.INVISIBLE);
            GhostBaseActivity.readPID = true;
            GhostBaseActivity.readPidMap = null;
        } else if (StringUtil.equals(pid, "212")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._212);
        } else if (StringUtil.equals(pid, "221")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._221);
        } else if (StringUtil.equals(pid, "211")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._211);
        } else if (StringUtil.equals(pid, "222")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._222);
        } else if (StringUtil.equals(pid, "122")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._122);
        } else if (StringUtil.equals(pid, "000")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._211);
        } else if (StringUtil.equals(pid, "001")) {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._211);
        } else {
            btn_search_bluetooth.setBackgroundResource(R.mipmap._211);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the voice helper set up in initView and ends the processing loop.
        VoiceUtil.getInstance().Destroy();
        destroyProcessingThread();
    }

    /**
     * 飞行过程中操作
     */
    protected void processing() {
        // Called every 50 ms on the processing thread, and never acts while StandardActivity is
        // current. When the urgent-loiter flag is set and the copter is armed in LOITER, it sends
        // the same value on all four channels every tick.
        if (!StringUtil.equals(currentActivity.getClass().getSimpleName(), StandardActivity.class.getSimpleName())) {
            if (AvatarThread.isUrgentLoiter && CopterClient.armed && CopterClient.mode == FlightMode.LOITER) {

                //紧急悬停并锁定通道以保持悬停
                copterClient.SetChannel(1500, 1500, 1500, 1500);
            }
        }
    }

    /**
     * 初始化处理线程
     */
    protected void initProcessingThread() {
        // Starts a new thread only when the shared flag is off or no thread is held, so repeated
        // resumes do not stack threads.
        if (!processingFlag || processingThread == null) {
            processingFlag = true;
            //开启处理线程
            processingThread = new ProcessingThread();
            processingThread.start();
        }
    }

    /**
     * 销毁线程
     */
    protected void destroyProcessingThread() {
        // The thread is not interrupted; it leaves its loop the next time it checks the flag,
        // after its current pass and sleep.
        processingFlag = false;
        processingThread = null;
    }

    /**
     * 处理线程
     */
    protected class ProcessingThread extends Thread {
        public void run() {
            while (processingFlag) {
                processing();

                try {
                    // The 50 ms sleep sets the tick rate of the loop.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
