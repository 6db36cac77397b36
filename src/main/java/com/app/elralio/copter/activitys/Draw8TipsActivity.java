/*
 * Plays the draw_8 animation and listens to the magnetic field sensor. When that sensor's accuracy
 * becomes 3, which is SensorManager.SENSOR_STATUS_ACCURACY_HIGH, a SHOW_DRAW_DONE event goes out
 * on EventBus. This activity receives it on the main thread and shows a success prompt whose
 * confirm button closes the screen. The skip button and a CLOSE_OTHER_WINDOW event also close it,
 * and onDestroy unregisters the listener and clears GhostBaseActivity.isShowDraw8Tips.
 */
package com.app.elralio.copter.activitys;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.DialogMessage;
import com.app.elralio.copter.dialog.PromptDialog;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.widget.GifView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

/**
 * 训练指南化8字页面
 */
public class Draw8TipsActivity extends BaseActivity implements
		SensorEventListener {
	@ViewInject(R.id.config_step_gif)
	GifView config_step_gif = null;

	private static short buff_acc = 0;

	private Thread phoneThread;
	private float sensor_x, sensor_y, sensor_z;

	protected SensorManager sensorManager = null;

	PromptDialog promptDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_draw_8);
		ViewUtils.inject(this);
		config_step_gif.setMovieResource(R.raw.draw_8);
		initSensor();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering here covers every way out, because skip, confirm and CLOSE_OTHER_WINDOW
		// all end in finish.
		unRegisterSensorManagerListeners();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {
		case SHOW_DRAW_DONE:
			DialogMessage message = new DialogMessage();
			message.setTitle(getString(R.string.dialog_Prompt));
			message.setMessage(getString(R.string.compass_calibration_is_succeed_text));
			message.setBtnRightTile(getString(R.string.dialog_confirm));
			message.setBtnRightListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog may already be gone, so it is dismissed only while showing, and
					// then the screen finishes.
					if (promptDialog != null && promptDialog.isShowing()) {
						promptDialog.dismiss();
					}
					finish();
				}
			});
			promptDialog = new PromptDialog(this,message);
			promptDialog.show();
			break;
		case CLOSE_OTHER_WINDOW:
			finish();
			break;
		}
	}

	@Override
	@OnClick({ R.id.btn_skip })
	public void OnClickEvent(View view) {
		// The base handler runs first for every click; skip then just finishes and leaves sensor
		// cleanup to onDestroy.
		super.OnClickEvent(view);
		switch (view.getId()) {
		case R.id.btn_skip:
			finish();
			break;

		}
	}

	private void unRegisterSensorManagerListeners() {
		// The null check and reset make repeat calls harmless, and the flag is cleared only by the
		// call that actually unregisters.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
			System.gc();
			GhostBaseActivity.isShowDraw8Tips = false;
		}
	}

	int accuracyFlag = 0;

	protected void initSensor() {
		sensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);
		registerSensorManagerListeners();

	}

	public void registerSensorManagerListeners() {

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_GAME);
	}

	private boolean phoneFlag = true;

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && 3 == accuracy) {
			EventBus.getDefault().post(
					new MessageEvent(EventType.SHOW_DRAW_DONE));
		}
	}

}
