/*
 * Asks the user to leave the ball camera's Wi-Fi and reports through the activity result whether
 * the phone is now off it. The button reads the current SSID. If the SSID still contains
 * StaticValues.sBallCameraWifiSSID, the button opens the system Wi-Fi settings. Any other network,
 * or no Wi-Fi connection at all, ends the screen with HAD_SWITCH_WIFI. When the user comes back
 * from settings, onResume makes the final decision with the same SSID test, and Back always
 * reports HAD_NOT_SWITCH_WIFI.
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

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;

public class PleaseSwitchWifiActivity extends BaseActivity {

    /**
     * Lets the first onResume, which follows onCreate, pass without a check, so only a return from
     * another screen such as Wi-Fi settings runs the SSID test.
     */
    boolean isFirstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_please_switch_wifi);

        findViewById(R.id.btnIKnow).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No Wi-Fi connection counts as already switched, so the else branch
                        // finishes with HAD_SWITCH_WIFI just like a non-camera network.
                        if(PleaseSwitchWifiActivity.this.isWifiEnabled()){
                            //如果wifi启动了，判断当前连接的是不是球型摄像机的wifi
                            //获取当前连接的wifi
                            WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                            String wifiId = wifiInfo != null ? wifiInfo.getSSID() : null;
                            // A substring match also accepts the double-quoted form that getSSID
                            // returns for UTF-8 network names.
                            if(wifiId.contains(StaticValues.sBallCameraWifiSSID)){
                                //开启系统设置界面
                                Intent intent = new Intent(
                                        "android.settings.WIFI_SETTINGS");
                                PleaseSwitchWifiActivity.this
                                        .startActivity(intent);
                            }else{
                                PleaseSwitchWifiActivity.this.setResult(StaticValues.HAD_SWITCH_WIFI);
                                PleaseSwitchWifiActivity.this.finish();
                            }
                        }else{
                            PleaseSwitchWifiActivity.this.setResult(StaticValues.HAD_SWITCH_WIFI);
                            PleaseSwitchWifiActivity.this.finish();
                        }
                    }
                });

    }

    // 判断wifi是否连接
    public boolean isWifiEnabled() {
        // True only when the Wi-Fi radio is enabled and the Wi-Fi NetworkInfo reports connected; a
        // radio that is on but not joined to a network gives false.
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo.isConnected();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isFirstTime){
            isFirstTime = false;
        }else{
            // Still being on the camera network after returning means the user did not switch, so
            // the result is HAD_NOT_SWITCH_WIFI; any other network, or Wi-Fi off, is reported as
            // switched.
            if(this.isWifiEnabled()){
                WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String wifiId = wifiInfo != null ? wifiInfo.getSSID() : null;
                if(wifiId.contains(StaticValues.sBallCameraWifiSSID)){
                    this.setResult(StaticValues.HAD_NOT_SWITCH_WIFI);
                    this.finish();
                }else{
                    this.setResult(StaticValues.HAD_SWITCH_WIFI);
                    this.finish();
                }
            }else{
                this.setResult(StaticValues.HAD_SWITCH_WIFI);
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back is reported as not switched, whatever network the phone is on.
        this.setResult(StaticValues.HAD_NOT_SWITCH_WIFI);
        this.finish();
    }
}
