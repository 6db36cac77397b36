/*
 * Runs a compass calibration step that waits until the device has been turned toward each of six
 * directions, then swaps itself for CompassCheckFragment. onCreateView registers the
 * accelerometer, gyroscope and magnetometer and feeds them to SensorFusion, and onSensorChanged
 * copies the fused azimuth, pitch and roll into three fields. A background thread reads those
 * fields every 100 ms and collects one bit per direction in buff_acc; once all six are set it
 * stops and calls nextView. Tapping tvNext moves on the same way, and onDestroy stops the thread
 * and unregisters the sensors.
 */
package com.app.elralio.copter.activitys.fragments;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.utils.SensorFusion;
import com.app.elralio.copter.utils.VoiceUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class MagneticCompassFragment extends BaseFragment implements SensorEventListener {


    /**
     * 指南针校准传感器对象
     */
    protected SensorManager sensorManager = null;
    /**
     * Created in initSensor and set to null on unregister; onSensorChanged checks it for null, so
     * events that arrive after teardown are dropped.
     */
    protected SensorFusion sensorFusion;

    /**
     * 指南针校准传感器数据
     */
    private float sensor_x, sensor_y, sensor_z;

    /**
     * Loop condition for the polling thread; cleared by onDestroy, or by the thread itself once
     * all six directions are seen.
     */
    private boolean phoneFlag = true;
    /**
     * Static, so the bits belong to the class rather than to one fragment: directions reached
     * before a fragment is destroyed still count in the next instance until the mask is completed
     * and reset.
     */
    private static short buff_acc = 0;//判断手机方向的标准

    private Thread phoneThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_page_magnetic_compass_setting, container, false);
        ViewUtils.inject(this, view);
        initSensor();
        // The thread starts right after the sensors, so its first reads can see the initial zero
        // values; with all three at zero the norm is 0, each ratio is NaN and no bit is set.
        initPhoneThread();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag ends the loop, and interrupt wakes the thread from its sleep so it
        // sees the flag at once.
        phoneFlag = false;
        if (phoneThread != null) {
            phoneThread.interrupt();
        }
        unRegisterSensorManagerListeners();
    }

    @Override
    @OnClick({R.id.tvNext})
    public void OnClickEvent(View v) {
        super.OnClickEvent(v);
        switch (v.getId()) {
            case R.id.tvNext:
                nextView();
                break;
        }
    }

    /**
     * 注销传感器监听
     */
    private void unRegisterSensorManagerListeners() {
        if (sensorManager != null) {
            // The listener is removed before the fusion object is cleared, so no later
            // onSensorChanged call reaches it.
            sensorManager.unregisterListener(this);
            if (sensorFusion != null) {
                sensorFusion.clearData();
                sensorFusion = null;
            }
            sensorManager = null;
            System.gc();
        }
    }

    /**
     * 下一个视图
     */
    private void nextView() {
        // Replaces the content of R.id.right_content in BaseActivity.currentActivity; without
        // addToBackStack this fragment is removed, which leads to its onDestroy and the cleanup
        // there.
        FragmentTransaction ft = BaseActivity.currentActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.right_content, new CompassCheckFragment());
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
        VoiceUtil.getInstance().speak(App.getInstance().getString(R.string.next));
    }




    protected void initSensor() {
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        sensorFusion = new SensorFusion();
        // ACC_MAG mode is set before any listener is registered, so the first events are already
        // handled in that mode.
        sensorFusion.setMode(SensorFusion.Mode.ACC_MAG);
        registerSensorManagerListeners();
    }


    //--------------------------------SensorEventListener------------------------------------------


    @Override
    public void onSensorChanged(SensorEvent event) {
        if (sensorFusion != null) {
            switch (event.sensor.getType()) {
                // Gyroscope samples go to gyroFunction; orientation is recomputed only on
                // accelerometer samples, using whatever magnetometer values setMagnet last stored.
                case Sensor.TYPE_GYROSCOPE:
                    sensorFusion.gyroFunction(event);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.setAccel(event.values);
                    sensorFusion.calculateAccMagOrientation();
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorFusion.setMagnet(event.values);
                    break;
            }
            // Copied after every event of any type, so the polling thread reads the latest fused
            // angles.
            sensor_x = (float) sensorFusion.getAzimuth();
            sensor_y = (float) sensorFusion.getPitch();
            sensor_z = (float) sensorFusion.getRoll();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void registerSensorManagerListeners() {
        // SENSOR_DELAY_GAME asks for a fast update rate, used for all three sensors.
        this.sensorManager.registerListener(this,
                this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);
        this.sensorManager.registerListener(this,
                this.sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                SensorManager.SENSOR_DELAY_GAME);
        this.sensorManager.registerListener(this,
                this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_GAME);
    }

    private void initPhoneThread() {
        // 每100毫秒检查一次，六个方向都转到后进入下一步
        phoneThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (phoneFlag) {
                    // The three angles are treated as a vector and each is divided by its length,
                    // so the test is on direction, not size. Example: x=1, y=0, z=0 gives norm 1
                    // and x/norm 1 > 0.6, setting 0x0001; x=1, y=1, z=0 gives 0.707 for both,
                    // setting 0x0001 and 0x0004.
                    double normal = Math.sqrt(sensor_x * sensor_x + sensor_y * sensor_y + sensor_z * sensor_z);
                    // Each axis has two bits, one for above 0.6 and one for below -0.6, giving six
                    // bits from 0x0001 to 0x0020.
                    if ((sensor_x / normal) > 0.6) {
                        buff_acc |= 0x0001;
                    }
                    if ((sensor_x / normal) < -0.6) {
                        buff_acc |= 0x0002;
                    }
                    if ((sensor_y / normal) > 0.6) {
                        buff_acc |= 0x0004;
                    }
                    if ((sensor_y / normal) < -0.6) {
                        buff_acc |= 0x0008;
                    }
                    if ((sensor_z / normal) > 0.6) {
                        buff_acc |= 0x0010;
                    }
                    if ((sensor_z / normal) < -0.6) {
                        buff_acc |= 0x0020;
                    }

                    // 0x003F is all six bits, meaning every direction has been reached at least
                    // once, in any order.
                    if (0x003F == buff_acc) {

                        // The flag is cleared first so the loop ends after this pass, and the mask
                        // is reset so the next calibration starts empty.
                        phoneFlag = false;
                        nextView();
                        buff_acc = 0;
                    }
                    try {
                        // Sets the 100 ms polling interval; an interrupt from onDestroy lands here
                        // and the loop then exits on the cleared flag.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        phoneThread.start();
    }

}
