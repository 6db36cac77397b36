/*
 * Walks the user through two screens that end with the phone joined to the ball camera's Wi-Fi.
 * The first tap of btNextStep switches the screen to the connect step. Later taps either finish
 * with HAD_SWITCH_WIFI, when the connected SSID contains the camera name, or open the system Wi-Fi
 * settings. onResume repeats the SSID check on return from settings, so joining the network there
 * closes the activity without another tap.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.share.value.StaticValues;

public class StepsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set by the first btNextStep tap and never cleared. It gates both the onResume check and the
	 * second-tap branch.
	 */
	private boolean isSecondStep = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_steps);
		initBasicWidget();
	}

	private void initBasicWidget() {
		findViewById(R.id.btNextStep).setOnClickListener(this);
		findViewById(R.id.btCloseStep).setOnClickListener(this);
		findViewById(R.id.tvStepName).setOnClickListener(this);
		findViewById(R.id.tvStepContext).setOnClickListener(this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This also runs on the first resume, but isSecondStep is still false then.
		if (isSecondStep) {
			if (isWifiEnabled()) {
				WifiManager wifiMgr = (WifiManager) this
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifiMgr.getConnectionInfo();
				String wifiId = info != null ? info.getSSID() : null;

				if (wifiId != null && wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
					setResult(StaticValues.HAD_SWITCH_WIFI);
					finish();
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
				((LinearLayout)findViewById(R.id.llBg)).setBackgroundResource(R.mipmap.bg_step_connect_camera);
				((TextView)findViewById(R.id.tvStepName)).setText(R.string.title_connect_the_wifi_of_ball_camera);
				((TextView)findViewById(R.id.tvStepContext)).setText(R.string.content_connect_the_wifi_of_ball_camera);
				// Replaces the text view's layout params, dropping any margins set in the layout
				// file, and gives it a 14-pixel bottom margin.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(0, 0, 0, 14);
				findViewById(R.id.tvStepContext).setLayoutParams(layoutParams);
				((TextView)findViewById(R.id.btNextStep)).setText(R.string.btn_connect_the_wifi_of_ball_camera);
			}else{
				// Settings open both when Wi-Fi is not connected and when it is connected to a
				// network other than the camera's.
				if (isWifiEnabled()) {
					WifiManager wifiMgr = (WifiManager) this
							.getSystemService(Context.WIFI_SERVICE);
					WifiInfo info = wifiMgr.getConnectionInfo();
					String wifiId = info != null ? info.getSSID() : null;
					if (wifiId != null && wifiId.contains(StaticValues.sBallCameraWifiSSID)) {
						setResult(StaticValues.HAD_SWITCH_WIFI);
						finish();
					} else {
						final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}
				}else{
					final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
			}
			break;
		case R.id.btCloseStep:
			finish();
			break;
		}
	}

	/**
	 * Returns true only when Wi-Fi is enabled (state 3) and the Wi-Fi network reports connected.
	 * Enabled but unconnected gives false.
	 */
	public boolean isWifiEnabled() {
		boolean isWifiEnable = false;
		// 判断当前wifi是否开启
		WifiManager wifiMgr = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		int wifiState = wifiMgr.getWifiState();
		if (wifiState == 3) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			isWifiEnable = wifiInfo.isConnected();
		}
		return isWifiEnable;
	}
}
