/*
 * Settings page that shows the app's version name from PackageManager and the flight controller's
 * firmware version. When Bluetooth is connected, initView starts ReadFirmwareVersionThread, which
 * sends a FIRMWARE_VERSION read every 500 ms until a GET_PARAMETER event with that key clears
 * readFlag, or until readTimeOut runs out and it posts GET_FIRMWAREVERSION_FAILED. readFlag and
 * readTimeOut are shared between the UI thread and that thread. The two buttons are bound through
 * xUtils annotations.
 */
package com.app.elralio.copter.activitys.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.VersionUpdateActivity;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.Parameter;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

/**
 * 设置主界面
 */
public class UpdateSettingFragment extends BaseFragment {

    /**
     * Filled in by ViewUtils.inject in onCreateView and null before that runs.
     */
    @ViewInject(R.id.btn_check_update)
    TextView btn_check_update;

    @ViewInject(R.id.btn_home_page)
    TextView btn_home_page;

    @ViewInject(R.id.tv_version_code)
    TextView tv_version_code;

    @ViewInject(R.id.tv_rom_version)
    TextView tv_rom_version;

    /**
     * Loop condition for the read thread; cleared by the thread on timeout or by the event handler
     * once the version arrives.
     */
    boolean readFlag = true;
    /**
     * Number of remaining polls at 500 ms each, so 10 gives about five seconds of requests.
     */
    int readTimeOut = 10;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.setting_page_update_setting, container, false);
        // Must run before initView, which writes to the injected TextViews.
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

    PackageManager manager;

    private void initView()
    {

        // Null when the package lookup fails, in which case the version label keeps its layout
        // text.
        PackageInfo info = getAppInfo();
        if (info != null)
        {
            tv_version_code.setText(String.format(getString(R.string.setting_version_text), info.versionName));
        }

        //蓝牙已连接时读取飞控固件版本
        if (BaseActivity.isConnectBluetooth())
        {
            ReadFirmwareVersionThread readVersionThread = new ReadFirmwareVersionThread();
            // Both values are reset before start so that reopening the view polls again from the
            // full count.
            readFlag = true;
            readTimeOut = 10;
            readVersionThread.start();
        }


    }

    @Override
    public void onEventMainThread(MessageEvent messageEvent) {
        switch (messageEvent.getEventType()) {
            case APP_NONE_UPDATE:
                ToastUtil.showShortToast(getActivity(), R.string.none_update_text);
                break;
            case GET_PARAMETER:
                // The event's args are expected to be a Parameter; only PARAMETER-type entries are
                // handled here.
                Parameter mParameter = (Parameter)messageEvent.getArgs();
                switch (mParameter.getType())
                {
                    case PARAMETER:
                        //显示固件版本
                        if (StringUtil.equals("FIRMWARE_VERSION", mParameter.getKey())) {
                            // The raw value is formatted by CopterUtil, and clearing readFlag
                            // stops the polling thread on its next loop check.
                            tv_rom_version.setText(String.format(getString(R.string.rom_version_info),CopterUtil.newInstance().getFirmwareVersion(mParameter.getValue())));
                            readFlag = false;
                        }
                        break;
                }
                break;
            case GET_FIRMWAREVERSION_SUCCESS:
                String firmwareVersion = (String) messageEvent.getArgs();
                // Shows the version but leaves readFlag unchanged.
                tv_rom_version.setText(String.format(getString(R.string.rom_version_info),firmwareVersion));
                break;

        }
        super.onEventMainThread(messageEvent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    @OnClick({R.id.btn_check_update, R.id.btn_home_page})
    public void OnClickEvent(View mView)
    {
        switch (mView.getId())
        {
            //检测版本更新
            case R.id.btn_check_update:
                VersionUpdateActivity.checkAppVersion(getActivity());
                break;
            //打开软件主页
            case R.id.btn_home_page:
                CopterUtil.newInstance().openHomePage(getActivity());
                break;
        }
    }

    /**
     * Needs the fragment to be attached, since it calls getActivity; returns null if the lookup
     * throws NameNotFoundException.
     */
    public PackageInfo getAppInfo()
    {
        PackageInfo packInfo = null;
        manager = getActivity().getPackageManager();
        try
        {
            packInfo = manager.getPackageInfo(getActivity().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return packInfo;
    }

    class ReadFirmwareVersionThread extends Thread {

        @Override
        public void run() {
            while (readFlag) {
                // Trace from 10: requests go out at counts 10 down to 1, then at 0 the failure is
                // posted and the loop ends after the final sleep.
                if (readTimeOut <= 0) {
                    LogUtils.d("ReadFirmwareVersion read time out");
                    EventBus.getDefault().post(new MessageEvent(EventType.GET_FIRMWAREVERSION_FAILED));
                    readFlag = false;
                } else {
                    // When Bluetooth is down no request is sent, but the count still drops, so the
                    // timeout continues.
                    if (BaseActivity.isConnectBluetooth()) {
                        GhostBaseActivity.copterClient.request_read("FIRMWARE_VERSION");
                    }
                }

                // Decrements on every pass, including the timeout pass.
                readTimeOut--;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
