/*
 * Runs the settings screen: six text tabs and a right_content container whose fragment changes to
 * match the chosen tab. A tab click resets every tab to the plain background, highlights the
 * clicked one and calls changePage. changePage builds a new fragment for that id and replaces the
 * container's contents in one transaction. Events from the base activity also drive the screen: a
 * compass-again event loads the compass check page, and a compass-finish event closes it.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.CheckFrequencyFragment;
import com.app.elralio.copter.activitys.fragments.CompassCheckFragment;
import com.app.elralio.copter.activitys.fragments.CopterSettingFragment;
import com.app.elralio.copter.activitys.fragments.MagneticCompassFragment;
import com.app.elralio.copter.activitys.fragments.PreferencesFragment;
import com.app.elralio.copter.activitys.fragments.UpdateFirmwareFragment;
import com.app.elralio.copter.activitys.fragments.UpdateSettingFragment;
import com.app.elralio.copter.event.MessageEvent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SettingActivity extends BaseActivity {

	@ViewInject(R.id.right_content)
	RelativeLayout right_content;
	@ViewInject(R.id.btn_copter_setting)
	TextView btn_copter_setting;
	@ViewInject(R.id.btn_preference)
	TextView btn_preference;
	@ViewInject(R.id.btn_compass)
	TextView btn_compass;
	@ViewInject(R.id.btn_about)
	TextView btn_about;
	@ViewInject(R.id.btnUpdateFirmware)
	TextView btnUpdateFirmware;
	@ViewInject(R.id.btnCheckFrequency)
	TextView btnCheckFrequency;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_page);
		ViewUtils.inject(this);
		initView();
	}

	/**
	 * Maps an id to a newly built fragment and does not reuse an existing one. An id with no case
	 * leaves fragment null, and then no transaction is committed.
	 */
	private void changePage(int id) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		Fragment fragment = null;
		switch (id) {
		case R.id.btn_copter_setting: {
			fragment = new CopterSettingFragment();
			break;
		}
		case R.id.btn_preference: {
			fragment = new PreferencesFragment();
			break;
		}

		case R.id.btn_compass: {
			fragment = new MagneticCompassFragment();
			break;
		}
		// A layout id is the key here; only the COMPASS_AGAIN event reaches this case, never a
		// tab.
		case R.layout.fm_compass_check: {
			fragment = new CompassCheckFragment();
			break;
		}

		case R.id.btnCheckFrequency:{
			fragment = new CheckFrequencyFragment();
			break;
		}
		case R.id.btnUpdateFirmware:{
			// The red point's visibility picks the flag the firmware page gets: VISIBLE passes
			// haveNewFirmwareVersion, and invisible or gone passes haveNotNewFirmwareVersion.
			View viewById = findViewById(R.id.tvRedPoint);
			int visibility = viewById.getVisibility();
			if (visibility==View.VISIBLE) {
				fragment = UpdateFirmwareFragment.newInstance("haveNewFirmwareVersion",null);
			}else {
				fragment = UpdateFirmwareFragment.newInstance("haveNotNewFirmwareVersion",null);
			}
			break;
		}
		case R.id.btn_about: {
			fragment = new UpdateSettingFragment();
			break;
		}
		}
		if (fragment != null) {
			fragmentTransaction.replace(R.id.right_content, fragment);
			fragmentTransaction.commit();
		}
	}

	@OnClick({ R.id.btn_copter_setting, R.id.btn_preference, R.id.btn_compass,
			R.id.btn_about,R.id.btnUpdateFirmware,R.id.btnCheckFrequency })
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btn_copter_setting:
			// setNav runs first so that only the clicked tab keeps the pressed background.
			setNav();
			btn_copter_setting.setBackgroundResource(R.mipmap.setting_page_sign_press);
			changePage(R.id.btn_copter_setting);
			break;
		case R.id.btn_preference:
			setNav();
			btn_preference.setBackgroundResource(R.mipmap.setting_page_sign_press);
			changePage(R.id.btn_preference);
			break;
		case R.id.btn_compass:
			setNav();
			btn_compass.setBackgroundResource(R.mipmap.setting_page_sign_press);
			changePage(R.id.btn_compass);
			break;
		case R.id.btnCheckFrequency:
			setNav();
			btnCheckFrequency.setBackgroundResource(R.mipmap.setting_page_sign_press);
			changePage(R.id.btnCheckFrequency);
			break;
		case R.id.btnUpdateFirmware:
			setNav();
			btnUpdateFirmware.setBackgroundResource(R.mipmap.setting_page_sign_press);
			changePage(R.id.btnUpdateFirmware);
			break;
		case R.id.btn_about:
			setNav();
			btn_about.setBackgroundResource(R.mipmap.setting_page_sign_press);
			changePage(R.id.btn_about);
			break;
		}
	}

	private void initView() {
		// Opens the copter settings page at start; tab backgrounds stay as the layout defines
		// them.
		changePage(R.id.btn_copter_setting);
	}

	private void setNav() {
		btn_copter_setting.setBackgroundResource(R.mipmap.setting_page_sign);
		btnCheckFrequency.setBackgroundResource(R.mipmap.setting_page_sign);
		btn_preference.setBackgroundResource(R.mipmap.setting_page_sign);
		btn_compass.setBackgroundResource(R.mipmap.setting_page_sign);
		btn_about.setBackgroundResource(R.mipmap.setting_page_sign);
		btnUpdateFirmware.setBackgroundResource(R.mipmap.setting_page_sign);
	}

	@Override
	@OnClick(R.id.btn_back)
	public void OnClickEvent(View view) {
		// The base handler runs first, and then the back button goes through onBackPressed.
		super.OnClickEvent(view);
		switch (view.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		// Event types other than these two are ignored here.
		switch (event.getEventType()) {
		case COMPASS_AGAIN:
			changePage(R.layout.fm_compass_check);
			break;

		case COMPASS_FINISH:
			finish();
			break;
		}
	}

}
