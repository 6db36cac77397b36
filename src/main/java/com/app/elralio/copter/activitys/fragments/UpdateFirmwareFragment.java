/*
 * Firmware-update screen for the flight controller: it shows the current firmware version taken
 * from GhostBaseActivity's static state and, when the update button is pressed, runs a series of
 * guards before either showing a dialog or starting a new version check. getNewFirmware clears the
 * cached version, resets alreadyCheckedSdkVersion and sets isGettingNewVersion. The outcome
 * returns as MessageEvents on the main thread, where onEventMainThread hides the spinner and, for
 * most outcomes, clears the flag. isGettingNewVersion is the state shared between the click
 * handler and the event handler.
 */
package com.app.elralio.copter.activitys.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;

/**
 * 软件升级
 */
public class UpdateFirmwareFragment extends BaseFragment implements View.OnClickListener {

	TextView btnUpdate;

	//显示固件版本信息
	TextView tvCurrentFirmwareVersion;

	//加载圈
	ProgressBar pbLoading;

	/**
	 * Static, so every instance reads the value set by the most recent newInstance call.
	 */
	public static boolean haveNewFirmwareVersion = false;

	String versionInfo = "";

	/**
	 * Set by getNewFirmware and cleared by the FAILED, HAVE_NEW_FIRMWARE and NONE_UPDATE events,
	 * so a second tap while a check is running only re-shows the spinner.
	 */
	private boolean isGettingNewVersion = false;

	public UpdateFirmwareFragment() {
		// Required empty public constructor
	}

	public static UpdateFirmwareFragment newInstance(String strNewFirmware,
			String param2) {
		UpdateFirmwareFragment fragment = new UpdateFirmwareFragment();
		// Only the exact string "haveNewFirmwareVersion" sets the flag; strNewFirmware must be
		// non-null, or equals throws. param2 is ignored.
		if (strNewFirmware.equals("haveNewFirmwareVersion")) {
			haveNewFirmwareVersion = true;
		} else {
			haveNewFirmwareVersion = false;
		}
		return fragment;
	}

	@Override
	public void onEventMainThread(MessageEvent messageEvent) {
		switch (messageEvent.getEventType()) {
		case GET_FIRMWAREVERSION_SUCCESS:
			// The event's args are expected to hold the version as a String; any other type makes
			// this cast throw ClassCastException.
			String firmwareVersion = (String) messageEvent.getArgs();
			versionInfo = String
					.format(getString(R.string.rom_version_info), firmwareVersion);
			tvCurrentFirmwareVersion.setText(versionInfo);
			pbLoading.setVisibility(View.INVISIBLE);
			break;
		case GET_FIRMWAREVERSION_FAILED:
			pbLoading.setVisibility(View.INVISIBLE);
			isGettingNewVersion = false;
			break;
		case HAVE_NEW_FIRMWARE:
			pbLoading.setVisibility(View.INVISIBLE);
			isGettingNewVersion = false;
			break;
		case FIRMWARE_NONE_UPDATE:
			ToastUtil.showShortToast(getActivity(), getString(R.string.almost_lastest_version));
			pbLoading.setVisibility(View.INVISIBLE);
			isGettingNewVersion = false;
			break;

		}
		super.onEventMainThread(messageEvent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_update_firmware, container,
				false);

		btnUpdate = (TextView) v.findViewById(R.id.btnUpdate);
		btnUpdate.setOnClickListener(this);

		tvCurrentFirmwareVersion = (TextView) v
				.findViewById(R.id.tvCurrentFirmwareVersion);

		pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);

		//使用2.0飞控进入界面
		if (GhostBaseActivity.firmwareVersion != null) {
			// The rom_version_info format receives the cached version string; without a cached
			// version the empty-code text is shown instead.
			tvCurrentFirmwareVersion
					.setText(String.format(getString(R.string.rom_version_info),
							GhostBaseActivity.firmwareVersion));
		} else {
			tvCurrentFirmwareVersion.setText(getString(R.string.firmware_code_empty));
		}

		// Runs after the version text is set, so for myPid "222" or "122" this message replaces
		// it.
		if (StringUtil.equals(HomePage2Activity.myPid, "222") || StringUtil.equals(HomePage2Activity.myPid, "122")) {
			ToastUtil.showLongToast(getActivity(), getString(R.string.plane_is_one_point_o));
			tvCurrentFirmwareVersion.setText(getString(R.string.plane_is_one_point_o));
		}
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnUpdate:
				// Guards run in order: network, copter connection, check already running, myPid,
				// then version range; each failing guard returns early.
				if (!isNetworkConnected(getActivity())) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.network_unconnect));
					return;
				}
				// The null test must come before isCopterConnected, or a missing client would
				// throw.
				if (GhostBaseActivity.copterClient == null || !GhostBaseActivity.copterClient.isCopterConnected()) {
					pbLoading.setVisibility(View.INVISIBLE);
					tvCurrentFirmwareVersion.setText(getString(R.string.firmware_code_empty));
					ToastUtil.showLongToast(getActivity(), getString(R.string.get_firmware_version_failed));
					return;
				}

				if (isGettingNewVersion) {
					pbLoading.setVisibility(View.VISIBLE);
					ToastUtil.showShortToast(getActivity(), getString(R.string.checking_your_firmware_version));
					return;
				}

				if (StringUtil.equals(HomePage2Activity.myPid, "222") || StringUtil.equals(HomePage2Activity.myPid, "122")) {
					ToastUtil.showLongToast(getActivity(), getString(R.string.plane_is_one_point_o));
					tvCurrentFirmwareVersion.setText(getString(R.string.plane_is_one_point_o));
					return;
				}

				// Bounds are exclusive: a value of 5000 shows the dialog, while 100 or 12544 falls
				// through to the check below.
				if ((GhostBaseActivity.firmwareVersionValue > 100) && (GhostBaseActivity.firmwareVersionValue < 12544)) {
					pbLoading.setVisibility(View.INVISIBLE);
					showDialog("",
							getString(R.string.please_use_pc_update_your_plane_firmware),
							getString(R.string.sure));

				} else if ((GhostBaseActivity.firmwareVersion == null || !isGettingNewVersion)
						&& GhostBaseActivity.copterClient.isCopterConnected()) {
					// By this point the copter is connected and isGettingNewVersion is false, so
					// this branch starts a check.
					getNewFirmware();
				}
				break;
		}
	}

	public void getNewFirmware() {
		pbLoading.setVisibility(View.VISIBLE);
		// Clears the cached version so the next reported value is fresh rather than the previous
		// one.
		GhostBaseActivity.cleanFirmwareVersion();

		GhostBaseActivity.alreadyCheckedSdkVersion = false;
		isGettingNewVersion = true;

		ToastUtil.showShortToast(getActivity(), getString(R.string.checking_your_firmware_version));
	}

/**
 * Kept as a field so the cancel listener can dismiss the dialog; each showDialog call overwrites
 * it.
 */
AlertDialog ad = null;
	/**
	 * 显示对话框
	 */
	private void showDialog(String title, String info, String btnText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ad = builder.create();
		// setContentView is called on the window after show(), so the custom dialog_checking
		// layout replaces the dialog's built-in content.
		ad.show();
		ad.setCanceledOnTouchOutside(false);
		Window window = ad.getWindow();
		window.setContentView(R.layout.dialog_checking);
		TextView btnCancel = (TextView) window.findViewById(R.id.tvCancel);
		TextView tvTitle = (TextView)window.findViewById(R.id.tvTitle);
		TextView tvInfo = (TextView)window.findViewById(R.id.tvInfo);
		TextView tvCancel = (TextView)window.findViewById(R.id.tvCancel);

		tvTitle.setVisibility(View.VISIBLE);
		tvInfo.setVisibility(View.VISIBLE);

			tvTitle.setText(title);
			tvInfo.setText(info);
			tvCancel.setText(btnText);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ad.dismiss();
			}
		});
	}

	/**
	 * 检测网络是否链接
	 */
	public boolean isNetworkConnected(Context context) {
		// Any exception, including a null context, makes the method return false.
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// Reports true only when the active network is both connected and in the
					// CONNECTED state.
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

}
