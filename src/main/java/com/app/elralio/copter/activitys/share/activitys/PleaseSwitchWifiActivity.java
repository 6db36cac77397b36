/*
 * Asks the user to move the phone off the network whose SSID contains
 * StaticValues.sBallCameraWifiSSID, and reports the outcome as the activity result.
 * HAD_SWITCH_WIFI is returned once a connected wifi's SSID lacks that text. HAD_NOT_SWITCH_WIFI is
 * returned on back, when wifi is not connected at the button press, or when the phone is still on
 * that network after returning from settings.
 */
package com.app.elralio.copter.activitys.share.activitys;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.share.value.StaticValues;

public class PleaseSwitchWifiActivity extends BaseActivity {

	/**
	 * Lets onResume skip the check on the first resume after onCreate, so only returns from the
	 * settings screen are checked.
	 */
	boolean isFirstTime = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_please_switch_wifi);

		findViewById(R.id.btnIKnow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (isWifiEnabled()) {
					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String strName = null;
					if (wifiInfo != null) {
						strName = wifiInfo.getSSID();

					}

					if (!strName.contains(StaticValues.sBallCameraWifiSSID)) {
						setResult(StaticValues.HAD_SWITCH_WIFI);
						finish();
					} else {
						// Still on that network: opens the system wifi settings without setting a
						// result, and onResume re-checks when the user comes back.
						Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(wifiSettingsIntent);
						// 不给返回值，因为只要返回，就认为它是在球球wifi的状态下返回的。
					}

				} else {
					setResult(StaticValues.HAD_NOT_SWITCH_WIFI);
					finish();
				}

			}
		});

	}

	/**
	 * True only when the wifi radio is enabled and the wifi network reports itself connected.
	 */
	public boolean isWifiEnabled() {
		boolean isWifiConnected=false;
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if(wm.getWifiState()== WifiManager.WIFI_STATE_ENABLED){
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiConnected =info.isConnected();
		}
		
		return isWifiConnected;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If wifi is not connected on return, no result is set and the screen stays open.
		if (!isFirstTime) {
			// 由设置界面返回，判断是不是切换到了球球wifi 上；
			if (isWifiEnabled()) {
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String strName = null;
				if (wifiInfo != null) {
					strName = wifiInfo.getSSID();
				}
				if (!strName.contains(StaticValues.sBallCameraWifiSSID)) {
					setResult(StaticValues.HAD_SWITCH_WIFI);
					finish();
				} else {
					setResult(StaticValues.HAD_NOT_SWITCH_WIFI);
					finish();
				}
			}
		}isFirstTime = false;
	}

	@Override
	public void onBackPressed() {
		setResult(StaticValues.HAD_NOT_SWITCH_WIFI);
		finish();
	}

}
