/*
 * Two-step guide that ends once the phone is on the ball camera's Wi-Fi. The first Next click only
 * swaps the background, title, text and button label to the connect-camera step and sets
 * isSecondStep. Later clicks finish with HAD_SWITCH_WIFI when the current SSID contains
 * sBallCameraWifiSSID; otherwise they open the system Wi-Fi settings. On return from settings,
 * onResume runs the same SSID test during the second step. Close finishes without setting a
 * result.
 */
package com.app.elralio.copter.activitys.camera.activitys;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.app.App;

public class StepsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set by the first Next click and never cleared; it moves both the button action and the
     * onResume check from the intro step to the connect step.
     */
    private boolean isSecondStep = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_steps);

        initBasicWidget();
    }

    private void initBasicWidget() {
        this.findViewById(R.id.btNextStep).setOnClickListener(this);
        this.findViewById(R.id.btCloseStep).setOnClickListener(this);
        // tvStepName and tvStepContext get this listener too, but onClick has no case for their
        // ids, so taps on them do nothing.
        this.findViewById(R.id.tvStepName).setOnClickListener(this);
        this.findViewById(R.id.tvStepContext).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked only in the second step. When the SSID does not match or Wi-Fi is off, the
        // screen stays open so the user can try again.
        if(isSecondStep){
            if (isWifiEnabled()) {
                WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String wifiId = wifiInfo != null ? wifiInfo.getSSID() : null;
                if (wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
                    this.setResult(StaticValues.HAD_SWITCH_WIFI);
                    this.finish();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNextStep:
                if (!isSecondStep) {
                    isSecondStep = true;
                    ((LinearLayout) findViewById(R.id.llBg))
                            .setBackgroundResource(R.mipmap.bg_step_connect_camera);
                    ((TextView) findViewById(R.id.tvStepName)).setText(App
                            .getInstance().getString(R.string.title_connect_the_wifi_of_ball_camera));
                    ((TextView) findViewById(R.id.tvStepContext))
                            .setText(App
                                    .getInstance().getString(R.string.content_connect_the_wifi_of_ball_camera));
                    // New WRAP_CONTENT params with a bottom margin replace the text view's
                    // previous layout params; setMargins takes the 14 as pixels, not dp.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setMargins(0, 0, 0, 14);
                    findViewById(R.id.tvStepContext).setLayoutParams(layoutParams);
                    ((TextView) findViewById(R.id.btNextStep))
                            .setText(App
                                    .getInstance().getString(R.string.btn_connect_the_wifi_of_ball_camera));
                } else {
                    // Wi-Fi being off or unconnected sends the user to settings the same way as
                    // being joined to a different network.
                    if (this.isWifiEnabled()) {
                        // 如果wifi启动了，判断当前连接的是不是球型摄像机的wifi
                        // 获取当前连接的wifi
                        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        String wifiId = wifiInfo != null ? wifiInfo.getSSID()
                                : null;
                        if (wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
                            this.setResult(StaticValues.HAD_SWITCH_WIFI);
                            this.finish();
                        } else {
                            // 开启系统设置界面
                            Intent intent = new Intent(
                                    "android.settings.WIFI_SETTINGS");
                            StepsActivity.this
                                    .startActivity(intent);
                        }
                    } else {
                        // 开启系统设置界面
                        Intent intent = new Intent(
                                "android.settings.WIFI_SETTINGS");
                        StepsActivity.this
                                .startActivity(intent);
                    }
                }
                break;
            case R.id.btCloseStep:
                // Close sets no result, so the caller receives the default RESULT_CANCELED.
                this.finish();
                break;
        }

    }

    /**
     * True only when the Wi-Fi radio is enabled and the Wi-Fi NetworkInfo reports connected.
     */
    public boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo.isConnected();
        }
        return false;
    }
}
