/*
 * Settings screen for the copter: it shows and saves app preferences held in a CopterSetting, and
 * it reads and writes a few flight-controller parameters over the Bluetooth link. Radio-group
 * changes edit copterSetting in place. The local copy is loaded and saved through DataBaseThread's
 * queue, while copter values travel through ParameterThread's queue and their answers arrive as
 * MessageEvents in onEventMainThread. Two background loops, ReadCopterSettingThread and
 * WriteCopterSettingThread, re-queue each value still pending on every 500 ms pass; a slider
 * counts as pending while it is disabled, so the event handler enabling it is what lets each loop
 * finish. The read starts only once the local settings arrive, and readFlag and writeFlag, cleared
 * in onStop and onDestroy, stop the loops.
 */
package com.app.elralio.copter.activitys.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.bean.CopterSetting;
import com.app.elralio.copter.bean.Parameter;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.DataBaseThread;
import com.app.elralio.copter.thread.ParameterThread;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.Locationwp;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class PreferencesFragment extends BaseFragment implements
		RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Set once a value for the matching lamp parameter has arrived; the read loop keeps asking for
	 * each lamp until its flag is true.
	 */
	boolean b_Blue, b_Head, b_Red;

	@ViewInject(R.id.rgMapType)
	RadioGroup rgMapType;
	@ViewInject(R.id.rgUtil)
	RadioGroup rgUtil;
	@ViewInject(R.id.rgPilotLamp)
	RadioGroup rgPilotLamp;
	@ViewInject(R.id.rgAxle)
	RadioGroup rgAxle;
	@ViewInject(R.id.rgOutside)
	RadioGroup rgOutside;
	@ViewInject(R.id.rgVisible)
	RadioGroup rgVisible;
	@ViewInject(R.id.rgPointing)
	RadioGroup rg_pointing;
	@ViewInject(R.id.rg_gimbal_pitch)
	RadioGroup rg_gimbal_pitch;

	@ViewInject(R.id.rbHeadLed)
	RadioButton rbHeadLed;
	@ViewInject(R.id.rbAllOn)
	RadioButton rbAllOn;
	@ViewInject(R.id.rbAllOff)
	RadioButton rbAllOff;

	@ViewInject(R.id.sbFlyHeight)
	SeekBar sbFlyHeight;
	@ViewInject(R.id.sbBackHeight)
	SeekBar sbBackHeight;
	@ViewInject(R.id.sbSpeed)
	SeekBar sbSpeed;

	@ViewInject(R.id.tv_FlyHeight)
	TextView tv_FlyHeight;
	@ViewInject(R.id.tv_BackHeight)
	TextView tv_BackHeight;
	@ViewInject(R.id.tv_speed)
	TextView tv_speed;
	@ViewInject(R.id.btn_done)
	TextView btn_done;
	@ViewInject(R.id.ll_PilotLamp)
	LinearLayout ll_PilotLamp;

	AlertDialog settingDialog;
	CopterSetting copterSetting = null;

	/**
	 * Baseline slider progress values, not metres or km/h, last confirmed by the copter or by a
	 * completed write. saveCopterSetting compares against them to decide whether to write, and
	 * onStopTrackingTouch snaps the sliders back to them while armed.
	 */
	int rtlHeight = 0, speed = 0, takeOffHeight = 0;
	/**
	 * Lamp choice derived from the last full read of the three lamp parameters; it is the baseline
	 * for the lamp part of the save comparison.
	 */
	CopterSetting.PilotLamp readPilotLamp = CopterSetting.PilotLamp.allOn;
	/**
	 * Write-pending flags: saveCopterSetting clears them, and the GET_PARAMETER handler sets each
	 * back when its key (RTL_ALT_FINAL, the full lamp triple, WPNAV_LOIT_SPEED) is answered. The
	 * write loop finishes only when finalRtlAlt and b_saveLed are true; b_loitSpeed only decides
	 * whether WPNAV_LOIT_SPEED is sent again.
	 */
	boolean finalRtlAlt = true;
	boolean b_saveLed = true;
	boolean b_loitSpeed = true;

	ProgressDialog progressDialog = null;
	/**
	 * Lamp values to write, rebuilt by getWritePilotLamp on each write pass; null until the first
	 * write.
	 */
	private Map<String, Float> WritePilotLampMap = null;

	/**
	 * Loop conditions for the read and write threads; setting one false makes that thread exit
	 * after its current pass.
	 */
	boolean readFlag = true;
	/**
	 * -99 marks a lamp value not yet read since the last save; the lamp radio group is updated
	 * only when all three differ from it.
	 */
	float redValue = -99, blueValue = -99, headValue = -99;
	/**
	 * Budget decreased by 100 on each read pass that still has values missing; from 15000 it
	 * reaches 0 after 150 such passes, roughly 75 s at one pass per 500 ms, and then the read
	 * stops.
	 */
	int readTimeOut = 15000;
	boolean writeFlag = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_page_preferences,
				container, false);
		// Injection must come before initView, which dereferences the @ViewInject fields.
		ViewUtils.inject(this, view);
		initView();
		return view;
	}

	private void initView() {
		rgMapType.setOnCheckedChangeListener(this);
		rgUtil.setOnCheckedChangeListener(this);
		rg_gimbal_pitch.setOnCheckedChangeListener(this);
		rgAxle.setOnCheckedChangeListener(this);
		rgOutside.setOnCheckedChangeListener(this);
		rgVisible.setOnCheckedChangeListener(this);
		rg_pointing.setOnCheckedChangeListener(this);

		// The copter read is not started here; it starts in initCopterSetting, which runs when
		// READ_COPTER_SETTING_SUCCESS arrives.
		try {
			// 读取本地保存的设置
			DataBaseThread.DB_queue.put(new Type(1003,
					null));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sbFlyHeight.setOnSeekBarChangeListener(this);
		sbBackHeight.setOnSeekBarChangeListener(this);
		sbSpeed.setOnSeekBarChangeListener(this);
		// Built once per view so saveCopterSetting, onStart and the done event all test isShowing
		// on the same dialog.
		initProgressDialog();
	}

	/**
	 * Mirrors the stored settings into the radio groups, then restarts the copter read.
	 * RadioGroup.check fires onCheckedChanged, so each check writes the same value back into
	 * copterSetting. Values other than the tested ones fall to the last button of each group; for
	 * example, any map type other than 2D or 3D shows as satellite.
	 */
	private void initCopterSetting(CopterSetting copterSetting) {
		if (null != copterSetting) {
			if (copterSetting.getMapType() == CopterSetting.MapType._2dMap) {
				rgMapType.check(R.id.rb2dMap);
			} else if (copterSetting.getMapType() == CopterSetting.MapType._3dMap) {
				rgMapType.check(R.id.rb3dMap);
			} else {
				rgMapType.check(R.id.rbSatelliteMap);
			}
			if (copterSetting.getUnit() == CopterSetting.Unit.Meter) {
				rgUtil.check(R.id.rbMps);
			} else if (copterSetting.getUnit() == CopterSetting.Unit.Kilometer) {
				rgUtil.check(R.id.rbKmph);
			} else {
				rgUtil.check(R.id.rbFph);
			}
			if (copterSetting.getGimbalPitch() == CopterSetting.GimbalPitch.Glasses) {
				rg_gimbal_pitch.check(R.id.rbGlass);
			} else {
				rg_gimbal_pitch.check(R.id.rbSlide);
			}

			if (copterSetting.getGimbalType() == CopterSetting.GimbalType.Triaxial) {
				rgAxle.check(R.id.rb3Axle);
			} else {
				rgAxle.check(R.id.rb2Axle);
			}

			initRGOutdoorSide();
			if (copterSetting.getHorizonType() == CopterSetting.HorizonType.show) {
				rgVisible.check(R.id.rbVisible);
			} else {
				rgVisible.check(R.id.rbInvisible);
			}

			if (copterSetting.getPointingMode() == CopterSetting.PointingMode.Off) {
				rg_pointing.check(R.id.rbOff);
			} else {
				rg_pointing.check(R.id.rbOn);
			}
		}
		// Disabling marks all three sliders as pending for ReadCopterSettingThread; they stay
		// disabled until the GET_PARAMETER handler receives their values.
		sbFlyHeight.setEnabled(false);
		sbBackHeight.setEnabled(false);
		sbSpeed.setEnabled(false);
		sbBackHeight.setProgress(0);
		sbSpeed.setProgress(0);
		initReadThread();
	}

	/**
	 * readFlag is reset before the thread starts because a finished, timed-out or stopped read
	 * leaves it false, and the new loop would otherwise exit at once.
	 */
	private void initReadThread() {
		readFlag = true;
		ReadCopterSettingThread thread = new ReadCopterSettingThread();
		thread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {
			case READ_COPTER_SETTING_SUCCESS:
				LogUtils.d("READ_COPTER_SETTING_SUCCESS");
				// A null payload falls back to the defaults, so the screen still fills and the
				// read still starts.
				copterSetting = (CopterSetting) event.getArgs();
				if (null == copterSetting) {
					copterSetting = CopterSetting.getDefault();
				}
				initCopterSetting(copterSetting);
				super.onEventMainThread(event);
				break;
			case GET_PARAMETER:// 获取APM参数
				final Parameter parameter = (Parameter) event.getArgs();
				switch (parameter.getType()) {
					case PARAMETER:// 读取参数
						if (null != parameter) {
							if (StringUtil.equals(parameter.getKey(), "RTL_ALT")) {// 返航高度
								LogUtils.d("返航高度--" + parameter.getValue());
								sbBackHeight.setEnabled(true);
								// RTL_ALT is in centimetres, and the slider shows metres with an
								// offset of 10. For example, 3000 gives round(30.0) - 10 = 20, and
								// the label reads 30.
								sbBackHeight.setProgress((int) Math.round(parameter
										.getValue() / 100.0) - 10);
								// The baseline is taken from the slider rather than the raw value,
								// so the save comparison works in progress units.
								rtlHeight = sbBackHeight.getProgress();
							} else if (StringUtil.equals(parameter.getKey(),
									"RTL_ALT_FINAL")) {
								// Any RTL_ALT_FINAL answer counts as confirming the pending write
								// of that key.
								finalRtlAlt = true;
							} else if (StringUtil.equals(parameter.getKey(),
									"WPNAV_SPEED")) {// 巡航速度
								sbSpeed.setEnabled(true);
								// WPNAV_SPEED is in cm/s: multiplying by 3.6 / 100 gives km/h,
								// +0.5 rounds on the cast, and -10 is the slider offset. For
								// example, 500 gives 18 + 0.5 - 10 = 8.5, so the progress is 8 and
								// the label reads 18.
								sbSpeed.setProgress((int) (parameter
										.getValue()
										* 3.6 / 100 + 0.5 - 10));

								speed = sbSpeed.getProgress();
							} else if (StringUtil.equals(parameter.getKey(),
									"NOTI_ARMLED")) {

								LogUtils.d("获取前灯(红)=" + parameter.getValue());
								// Each lamp answer stores its value and sets its flag, which stops
								// the read loop asking for it.
								redValue = parameter.getValue();
								b_Red = true;
								if (null != WritePilotLampMap)
									WritePilotLampMap.put("NOTI_ARMLED", null);
							} else if (StringUtil.equals(parameter.getKey(),
									"NOTI_GPSLED")) {
								b_Blue = true;
								blueValue = parameter.getValue();
								LogUtils.d("获取前灯(蓝)=" + parameter.getValue());

								if (null != WritePilotLampMap)
									WritePilotLampMap.put("NOTI_GPSLED", null);
							} else if (StringUtil.equals(parameter.getKey(),
									"NOTI_HEADLED")) {
								b_Head = true;
								headValue = parameter.getValue();
								if (null != WritePilotLampMap)
									WritePilotLampMap.put("NOTI_HEADLED", null);
								LogUtils.d("获取头灯=" + parameter.getValue());
							} else if (StringUtil.equals(parameter.getKey(),
									"WPNAV_LOIT_SPEED")) {// 悬停速度
								b_loitSpeed = true;
							}
							// Acts only once all three lamps have been answered since the last
							// save; this is also what sets b_saveLed back to true and lets a
							// pending lamp write finish.
							if (redValue != -99 && blueValue != -99
									&& headValue != -99) {
								LogUtils.d("redValue=" + redValue + "blueValue="
										+ blueValue + "headValue=" + headValue);
								// The lamp row stays hidden until the copter has reported all
								// three values, and getPilotLamp treats a hidden row as allOn.
								if (ll_PilotLamp.getVisibility() != View.VISIBLE) {
									ll_PilotLamp.setVisibility(View.VISIBLE);
								}
								b_saveLed = true;
								if (redValue == 1 && blueValue == 1
										&& headValue == 1) {
									LogUtils.d("灯---全开");
									rgPilotLamp.check(R.id.rbAllOn);
									readPilotLamp = CopterSetting.PilotLamp.allOn;
								} else if (redValue == 0 && blueValue == 0
										&& headValue == 0) {
									LogUtils.d("灯---全关");
									rgPilotLamp.check(R.id.rbAllOff);
									readPilotLamp = CopterSetting.PilotLamp.allOff;
								} else {
									// Any mix that is neither all 1 nor all 0 is shown as the
									// head-lamp choice, for example red 0, blue 1, head 1.
									readPilotLamp = CopterSetting.PilotLamp.headLed;
									rgPilotLamp.check(R.id.rbHeadLed);
									LogUtils.d("红灯---开");
								}
							}
						}
						break;
					case WAY_POINT:// 获取航点
						if (null != parameter) {
							// Mission item 1's altitude is the take-off height, and the progress
							// is alt - 10 rounded; for example, 25.0 gives 15 and the label reads
							// 25. This reply also ends a pending take-off write, since that write
							// waits for the slider to be enabled again.
							sbFlyHeight.setEnabled(true);
							sbFlyHeight.setProgress((int) Math
									.round(parameter.getLocationwp().alt - 10.0));

							takeOffHeight = sbFlyHeight.getProgress();
							LogUtils.d("起飞高度--"
									+ parameter.getLocationwp().alt);
						}
						break;
					default:
						break;
				}
				break;
			// The dialog check means this acts only when a write started by saveCopterSetting is
			// in progress. After a confirmed write the current slider values become the new
			// baseline that later saves are compared against; a write that lost the link (args
			// "0") leaves the old one, so that the next save writes them again.
			case WRITE_PARAMETER_DONE:// 写入参数完成
				if (null != progressDialog && progressDialog.isShowing()) {
					progressDialog.dismiss();
					ToastUtil.showLongToast(getActivity(), getString(null == event.getArgs()
							? R.string.write_Setting_done_text : R.string.bluetoothIsNotConnected));
					// Enabling the sliders clears their pending state, even after a lost link, so
					// later loops stop asking for them.
					sbFlyHeight.setEnabled(true);
					sbBackHeight.setEnabled(true);
					sbSpeed.setEnabled(true);
					btn_done.setEnabled(true);
					writeFlag = false;
					if (null == event.getArgs()) {
						rtlHeight = sbBackHeight.getProgress();
						takeOffHeight = sbFlyHeight.getProgress();
						speed = sbSpeed.getProgress();
					}
				}
			default:
				super.onEventMainThread(event);
				break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtils.d("onDestroy");
		// Stops both loops; each thread checks its flag only after its 500 ms sleep, so it may
		// finish the pass in progress.
		readFlag = false;
		writeFlag = false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Radio changes can arrive before the local settings load, so a default object holds them
		// until the READ_COPTER_SETTING_SUCCESS payload replaces it.
		if (null == copterSetting) {
			copterSetting = CopterSetting.getDefault();
		}
		switch (checkedId) { 
			case R.id.rb2dMap:
				copterSetting.setMapType(CopterSetting.MapType._2dMap);
				break;
			case R.id.rb3dMap:
				copterSetting.setMapType(CopterSetting.MapType._3dMap);
				break;
			case R.id.rbSatelliteMap:
				copterSetting.setMapType(CopterSetting.MapType.SatelliteMap);
				break;
			case R.id.rbMps:
				copterSetting.setUnit(CopterSetting.Unit.Meter);
				break;
			case R.id.rbKmph:
				copterSetting.setUnit(CopterSetting.Unit.Kilometer);
				break;
			case R.id.rbFph:
				copterSetting.setUnit(CopterSetting.Unit.Foot);
				break;
			// The lamp choice is kept in copterSetting, but what saveCopterSetting compares and
			// writes comes from getPilotLamp, which reads the radio group directly.
			case R.id.rbAllOn:
				copterSetting.setPilotLampType(CopterSetting.PilotLamp.allOn);
				break;
			case R.id.rbHeadLed:
				copterSetting.setPilotLampType(CopterSetting.PilotLamp.headLed);
				break;
			case R.id.rbAllOff:
				copterSetting.setPilotLampType(CopterSetting.PilotLamp.allOff);
				break;
			case R.id.rbSlide:// 滑动
				copterSetting
						.setGimbalPitch(CopterSetting.GimbalPitch.ScrollBar);
				break;
			case R.id.rbGlass:// 眼镜
				copterSetting
						.setGimbalPitch(CopterSetting.GimbalPitch.Glasses);
				break;
			case R.id.rb3Axle:
				copterSetting.setGimbalType(CopterSetting.GimbalType.Triaxial);
				break;
			case R.id.rb2Axle:
				copterSetting.setGimbalType(CopterSetting.GimbalType.Biaxial);
				break;
			case R.id.rbOutside:
				// Manual mode may change only while disarmed; when armed, the group is re-checked
				// from the stored mode, which undoes the tap.
				if (!CopterClient.armed) {// 未解锁
					copterSetting
							.setManualMode(CopterSetting.ManualMode.Outdoor);
				} else {// 已解锁
					ToastUtil.showLongToast(getActivity(),
							getString(R.string.flying_can_not_set_prama_text));
					initRGOutdoorSide();
				}
				break;
			case R.id.rbInside:
				if (!CopterClient.armed) {// 未解锁
					copterSetting
							.setManualMode(CopterSetting.ManualMode.Indoor);
				} else {// 点击无效，恢复以前选中状态
					ToastUtil.showLongToast(getActivity(),
							getString(R.string.flying_can_not_set_prama_text));
					initRGOutdoorSide();
				}
				break;
			case R.id.rbVisible:
				copterSetting.setHorizonType(CopterSetting.HorizonType.show);
				break;
			case R.id.rbInvisible:
				copterSetting.setHorizonType(CopterSetting.HorizonType.hide);
				break;
			case R.id.rbOn:
				copterSetting.setPointingMode(CopterSetting.PointingMode.On);
				break;
			case R.id.rbOff:
				copterSetting.setPointingMode(CopterSetting.PointingMode.Off);
				break;
		}
	}

	/**
	 * Takes the rgOutside choice from the stored manual mode, where anything but Indoor shows
	 * Outside; it does nothing while copterSetting is null.
	 */
	private void initRGOutdoorSide() {
		if (null != copterSetting) {
			if (copterSetting.getManualMode() == CopterSetting.ManualMode.Indoor) {
				rgOutside.check(R.id.rbInside);
			} else {
				rgOutside.check(R.id.rbOutside);
			}
		}
	}

	@OnClick(R.id.btn_done)
	@Override
	public void OnClickEvent(View view) {
		switch (view.getId()) {
			case R.id.btn_done:
				saveCopterSetting();
				break;
			default:
				break;
		}
	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		// Touching outside does not dismiss the dialog; it stays until the WRITE_PARAMETER_DONE
		// handler dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage(getString(R.string.setting_page_saving_setting_text));
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtils.d("onStop");
		// Both loops stop while the screen is not visible; onStart restarts them.
		readFlag = false;
		writeFlag = false;
	}

	/**
	 * What onStop cut short goes on: the read of the copter's values once the local settings are
	 * in, and a save whose dialog still shows.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// readFlag is false after any ended read, so this also starts a fresh thread after a
		// finished one; that thread exits on its first pass if nothing is missing.
		if (null != copterSetting && !readFlag) {
			initReadThread();
		}
		// A showing dialog means the last save has not reported done, so the write loop resumes
		// with the current slider values.
		if (null != progressDialog && progressDialog.isShowing() && !writeFlag) {
			writeFlag = true;
			new WriteCopterSettingThread().start();
		}
	}

	/**
	 * Falls back to allOn when the lamp row is hidden or no lamp button is checked.
	 */
	private CopterSetting.PilotLamp getPilotLamp() {
		CopterSetting.PilotLamp mPilotLamp = CopterSetting.PilotLamp.allOn;
		if (ll_PilotLamp.getVisibility() != View.VISIBLE) {
			mPilotLamp = CopterSetting.PilotLamp.allOn;
		} else {
			switch (rgPilotLamp.getCheckedRadioButtonId()) {
				case R.id.rbAllOn:
					mPilotLamp = CopterSetting.PilotLamp.allOn;
					break;
				case R.id.rbHeadLed:
					mPilotLamp = CopterSetting.PilotLamp.headLed;
					break;
				case R.id.rbAllOff:
					mPilotLamp = CopterSetting.PilotLamp.allOff;
					break;
				default:
					mPilotLamp = CopterSetting.PilotLamp.allOn;
					break;
			}
		}
		return mPilotLamp;

	}
	/**
	 * Builds all three entries each time. For example, headLed gives NOTI_ARMLED 0, NOTI_GPSLED 1
	 * and NOTI_HEADLED 1, a mix the read side also shows as headLed.
	 */
	private void getWritePilotLamp(){
		WritePilotLampMap = new HashMap<>();
		CopterSetting.PilotLamp mPilotLamp = getPilotLamp();
		switch (mPilotLamp) {
		case allOff:
			WritePilotLampMap.put("NOTI_ARMLED", 0f);
			WritePilotLampMap.put("NOTI_GPSLED", 0f);
			WritePilotLampMap.put("NOTI_HEADLED", 0f);
			break;
		case allOn:
			WritePilotLampMap.put("NOTI_ARMLED", 1f);
			WritePilotLampMap.put("NOTI_GPSLED", 1f);
			WritePilotLampMap.put("NOTI_HEADLED", 1f);
			break;
		case headLed:
			WritePilotLampMap.put("NOTI_ARMLED", 0f);
			WritePilotLampMap.put("NOTI_GPSLED", 1f);
			WritePilotLampMap.put("NOTI_HEADLED", 1f);
			break;
		default:
			WritePilotLampMap.put("NOTI_ARMLED", 1f);
			WritePilotLampMap.put("NOTI_GPSLED", 1f);
			WritePilotLampMap.put("NOTI_HEADLED", 1f);
			break;
		}
	}

	/**
	 * Saves copterSetting locally on every press. It then starts a copter write only if a slider
	 * or the lamp choice differs from the baseline and the link is up; the write then sends all
	 * three slider values, RTL_ALT_FINAL and, when shown, the lamps.
	 */
	private void saveCopterSetting() {
		if (null != copterSetting) {
			try {
				// Resetting the lamp values means b_saveLed can only become true again after the
				// copter answers all three lamps anew.
				redValue = -99;
				blueValue = -99;
				headValue = -99;
				// 保存设置到本地数据库
				DataBaseThread.DB_queue.put(new Type(1002,
						copterSetting));
				CopterSetting.PilotLamp mPilotLamp = getPilotLamp();

				// Stores the take-off height in metres, for example progress 15 is saved as 25,
				// even when nothing is written to the copter.
				int i_takeOffAlt = sbFlyHeight.getProgress() + 10;
				PreferenceUtil.putInt("TAKE_OFF_ARL", i_takeOffAlt);
				if (rtlHeight == sbBackHeight.getProgress()
						&& speed == sbSpeed.getProgress()
						&& takeOffHeight == sbFlyHeight.getProgress()
						&& readPilotLamp == mPilotLamp) {
					ToastUtil.showLongToast(getActivity(),
							getString(R.string.write_Setting_done_text));
				} else {
					if (BaseActivity.isConnectBluetooth()) {
						// Disabling all three marks them pending for the write loop and also
						// blocks further drags until each value is answered.
						sbFlyHeight.setEnabled(false);
						sbBackHeight.setEnabled(false);
						sbSpeed.setEnabled(false);
						finalRtlAlt = false;
						// The lamps are written, and awaited, only while their row is shown.
						b_saveLed = ll_PilotLamp.getVisibility() != View.VISIBLE;
						b_loitSpeed = false;
						WriteCopterSettingThread thread = new WriteCopterSettingThread();
						writeFlag = true;
						thread.start();
						if (null != progressDialog
								&& !progressDialog.isShowing()) {
							progressDialog.show();
						}
						// Stays disabled until WRITE_PARAMETER_DONE arrives while the dialog is
						// showing.
						btn_done.setEnabled(false);
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Labels show the real values: progress + 10 for both heights in metres and for speed in
		// km/h, so progress 0 reads 10.
		int pro = seekBar.getProgress();
		String util;
		switch (seekBar.getId()) {
			case R.id.sbFlyHeight:// 起飞高度
				pro += 10;
				util = getString(R.string.setting_page_takeoff_height_meter_text);
				tv_FlyHeight.setText(String.format(util, "" + pro));
				break;
			case R.id.sbBackHeight:// 返航高度
				pro += 10;
				util = getString(R.string.setting_page_takeoff_height_meter_text);
				tv_BackHeight.setText(String.format(util, "" + pro));
				break;
			case R.id.sbSpeed:// 飞行速度
				util = getString(R.string.setting_page_kilometer_util_text);
				tv_speed.setText(String.format(util, "" + (pro + 10)));
				break;
			default:
				break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		LogUtils.d("onStartTrackingTouch");

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// While armed, all three sliders snap back to their baselines and nothing else happens.
		if (CopterClient.armed) {
			ToastUtil.showLongToast(getActivity(),
					getString(R.string.flying_can_not_set_prama_text));
			sbFlyHeight.setProgress(takeOffHeight);
			sbSpeed.setProgress(speed);
			sbBackHeight.setProgress(rtlHeight);
			return;
		}
		int pro = seekBar.getProgress();
		switch (seekBar.getId()) {
			case R.id.sbSpeed:// 飞行速度
				// Warns at 30 km/h or more, that is from progress 20 up; the slider keeps its
				// value.
				pro += 10;
				if (pro >= 30) {
					// The dialog is built once and reused, so a release while it is showing adds
					// nothing.
					if (null == settingDialog) {
						settingDialog = new AlertDialog.Builder(getActivity())
								.setTitle(
										getString(R.string.setting_page_prompt_text))
								.setMessage(
										getString(R.string.setting_page_note_flying_too_fast_text))
								.setPositiveButton(
										getString(R.string.setting_page_confirm_text),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).create();
					}
					if (!settingDialog.isShowing()) {
						settingDialog.show();
						settingDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(
											DialogInterface dialog) {

									}
								});
					}
				}
		}
	}

	/**
	 * Write loop: the target values are taken once from the sliders when the thread starts. Each
	 * 500 ms pass then either reports done or re-queues every write whose answer has not arrived
	 * yet.
	 */
	class WriteCopterSettingThread extends Thread {
		@Override
		public void run() {

			// Converts back to controller units: speed in cm/s, RTL_ALT in cm and Alt in metres.
			// For example, speed progress 8 gives 18 * 100 / 3.6 = 500, back height 20 gives 3000,
			// and fly height 15 gives 25.
			float speedValue = (float) ((sbSpeed.getProgress() + 10) * 100 / 3.6);
			float RTL_ALT = (sbBackHeight.getProgress() + 10) * 100;
			float Alt = sbFlyHeight.getProgress() + 10;
			while (writeFlag) {
				if (BaseActivity.isConnectBluetooth()) {
					// Done only when every awaited value has been answered; WPNAV_LOIT_SPEED is
					// not part of this test.
					if (sbSpeed.isEnabled() && sbFlyHeight.isEnabled()
							&& sbBackHeight.isEnabled() && finalRtlAlt
							&& b_saveLed) {
						LogUtils.d("写入参数完成");
						writeFlag = false;
						EventBus.getDefault().post(
								new MessageEvent(EventType.WRITE_PARAMETER_DONE));
					} else {
						// The take-off height is written as a two-item mission: first the count,
						// then both items, with the second carrying Alt.
						if (!sbFlyHeight.isEnabled()) {
							try {
								Parameter param_wp_count = new Parameter();
								param_wp_count
										.setType(Parameter.Type.SET_WAP_POINT_COUNT);
								param_wp_count.setWay_point_count(2);

								ParameterThread.Parameter_queue.put(param_wp_count);
								new Locationwp();
								Locationwp firstLocationwp = null;
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.SET_FIRST_WP, null, firstLocationwp));
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.SET_SECOND_WP, null, Alt));
								// The copter answers a mission upload with no echo: the item
								// is read back, and its reply enables the slider.
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.GET_WP, 1));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							LogUtils.d("写入起飞高度");
						}
						if (!sbSpeed.isEnabled()) {// 写飞行速度
							try {
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.WRITE_PARAMETER,
										"WPNAV_SPEED", speedValue));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// The same speedValue is sent as WPNAV_LOIT_SPEED on every pass until that
						// key is answered.
						if (!b_loitSpeed) {// 写飞行速度
							try {
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.WRITE_PARAMETER,
										"WPNAV_LOIT_SPEED", speedValue));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (!sbBackHeight.isEnabled()) {// 写返航高度
							try {
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.WRITE_PARAMETER,
										"RTL_ALT", RTL_ALT));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							LogUtils.d("写入返航高度");
						}
						// RTL_ALT_FINAL gets the take-off height in centimetres, so 25 m becomes
						// 2500.
						if (!finalRtlAlt) {// 写最终返航高度
							try {
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.WRITE_PARAMETER,
										"RTL_ALT_FINAL", Alt * 100));
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							LogUtils.d("写入最终返航高度");
						}
						// Sent again on every pass until all three lamps have been read back since
						// the save, in the order HEADLED, GPSLED, ARMLED.
						if (!b_saveLed&&ll_PilotLamp.getVisibility() == View.VISIBLE) {// 写指示灯
							getWritePilotLamp();
							if (null != WritePilotLampMap
									&& WritePilotLampMap.size() == 3) {
								if (WritePilotLampMap.get("NOTI_HEADLED") != null) {
									try {
										ParameterThread.Parameter_queue
												.put(new Parameter(
														Parameter.Type.WRITE_PARAMETER,
														"NOTI_HEADLED",
														WritePilotLampMap
																.get("NOTI_HEADLED")));
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								if (WritePilotLampMap.get("NOTI_GPSLED") != null) {
									try {
										ParameterThread.Parameter_queue
												.put(new Parameter(
														Parameter.Type.WRITE_PARAMETER,
														"NOTI_GPSLED",
														WritePilotLampMap
																.get("NOTI_GPSLED")));
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								if (WritePilotLampMap.get("NOTI_ARMLED") != null) {
									try {
										ParameterThread.Parameter_queue
												.put(new Parameter(
														Parameter.Type.WRITE_PARAMETER,
														"NOTI_ARMLED",
														WritePilotLampMap
																.get("NOTI_ARMLED")));
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}

						}
					}
				} else {
					// Without a link the loop ends and reports with a "0" argument, which the
					// handler shows as not connected.
					writeFlag = false;
					EventBus.getDefault().post(
							new MessageEvent(EventType.WRITE_PARAMETER_DONE, "0"));
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}// end write while
		}
	}

	/**
	 * Read loop: each 500 ms pass queues a read for every value still missing, until all of them
	 * arrive, the budget runs out or the link drops.
	 */
	class ReadCopterSettingThread extends Thread {
		@Override
		public void run() {
			while (readFlag) {
				if (BaseActivity.isConnectBluetooth()) {
					try {
						if (sbSpeed.isEnabled() && sbFlyHeight.isEnabled()
								&& sbBackHeight.isEnabled() && b_Red && b_Blue
								&& b_Head) {
							LogUtils.d("读取参数完成");
							readFlag = false;
						} else {
							// Speed and return height are parameter reads; the take-off height
							// comes from reading mission item 1.
							if (!sbSpeed.isEnabled()) {
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.READ_PARAMETER,
										"WPNAV_SPEED"));
							}
							if (!sbFlyHeight.isEnabled()) {
								ParameterThread.Parameter_queue
										.put(new Parameter(
												Parameter.Type.GET_WP,
												1));
							}
							if (!sbBackHeight.isEnabled()) {
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.READ_PARAMETER,
										"RTL_ALT"));
							}
							if (!b_Red) {
								LogUtils.d("读取红灯");
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.READ_PARAMETER,
										"NOTI_ARMLED"));
							}
							if (!b_Blue) {
								LogUtils.d("读取蓝灯");
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.READ_PARAMETER,
										"NOTI_GPSLED"));
							}
							if (!b_Head) {
								LogUtils.d("读取机头灯");
								ParameterThread.Parameter_queue.put(new Parameter(
										Parameter.Type.READ_PARAMETER,
										"NOTI_HEADLED"));
							}
							// The budget is spent only on passes that still have something
							// missing.
							if (readTimeOut <= 0) {
								LogUtils.d("读取参数超时");
								readFlag = false;
							} else {
								readTimeOut -= 100;
							}
						}

					} catch (InterruptedException e) {
					}
				} else {
					// Without a link the read ends at once; onStart can restart it later.
					readFlag = false;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
