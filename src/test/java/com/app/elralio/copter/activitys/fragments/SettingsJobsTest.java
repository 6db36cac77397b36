package com.app.elralio.copter.activitys.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.elralio.copter.CopterSteps;
import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.SettingActivity;
import com.app.elralio.copter.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import stubs.CopterDevice;

/** The settings of a connected copter, from home's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends CopterSteps.Fixture {
    private static SettingActivity settings() {
        Host.click(CopterSteps.connectedHome(), R.id.btn_setting);
        return Host.follow(SettingActivity.class, 5000);
    }

    @Test
    public void presetWritesItsPidParametersToTheCopter() {
        SettingActivity settings = settings();
        page(settings, R.id.btn_copter_setting);
        assertEquals(settings.getString(R.string.standard_1), text(settings, R.id.tvCopter2));
        Host.click(settings, R.id.btn_done); // the middle preset, 122
        String done = settings.getString(R.string.write_Setting_done_text);
        Host.waitUntil("the preset written", () -> ShadowToast.showedToast(done), 20000);
        assertEquals(0.22f, copter.getParams().get("RATE_PIT_P"), 0f);
        assertEquals(0.14f, copter.getParams().get("RATE_PIT_I"), 0f);
        assertEquals(0.007f, copter.getParams().get("RATE_PIT_D"), 0f);
        assertEquals(0.22f, copter.getParams().get("RATE_RLL_P"), 0f);
        assertEquals(0.14f, copter.getParams().get("RATE_RLL_I"), 0f);
        assertEquals(0.007f, copter.getParams().get("RATE_RLL_D"), 0f);
        assertEquals(4.5f, copter.getParams().get("STB_PIT_P"), 0f);
        assertEquals(settings.getString(R.string.write_Setting_finish_text), text(settings, R.id.btn_done));
    }

    @Test
    public void preferencesAreReadFromTheCopterKeptAndWritten() {
        SettingActivity settings = settings();
        page(settings, R.id.btn_preference);
        SeekBar fly = (SeekBar) settings.findViewById(R.id.sbFlyHeight);
        SeekBar back = (SeekBar) settings.findViewById(R.id.sbBackHeight);
        SeekBar speed = (SeekBar) settings.findViewById(R.id.sbSpeed);
        Host.waitUntil("the copter's values", () -> fly.isEnabled() && back.isEnabled() && speed.isEnabled()
                && settings.findViewById(R.id.ll_PilotLamp).getVisibility() == View.VISIBLE, 15000);
        // Take-off item at 10 m, RTL_ALT 1500 cm, WPNAV_SPEED 500 cm/s = 18 km/h.
        assertEquals(0, fly.getProgress());
        assertEquals(String.format(settings.getString(R.string.setting_page_takeoff_height_meter_text), "15"), text(settings, R.id.tv_BackHeight));
        assertEquals(String.format(settings.getString(R.string.setting_page_kilometer_util_text), "18"), text(settings, R.id.tv_speed));

        // The user takes a moment before changing them: late replies to the page's repeated reads
        // land first, as they would on the phone.
        Host.pause(2000);
        settings.findViewById(R.id.rbKmph).performClick();
        fly.setProgress(10);   // 20 m
        back.setProgress(20);  // 30 m
        speed.setProgress(10); // 20 km/h
        Host.click(settings, R.id.btn_done);
        // "Written" only once the copter holds every value.
        saved(settings, R.string.write_Setting_done_text);
        assertEquals(3000f, copter.getParams().get("RTL_ALT"), 0f);
        assertEquals(2000f, copter.getParams().get("RTL_ALT_FINAL"), 0f);
        assertEquals(20f, copter.getMission().get(1).z, 0f);
        assertEquals(2000 / 3.6f, copter.getParams().get("WPNAV_SPEED"), 0.01f);
        assertEquals(2000 / 3.6f, copter.getParams().get("WPNAV_LOIT_SPEED"), 0.01f);
        assertEquals(20, PreferenceUtil.getInt("TAKE_OFF_ARL"));

        // Kept: the page opened again shows the unit chosen.
        page(settings, R.id.btn_copter_setting);
        page(settings, R.id.btn_preference);
        Host.waitUntil("the kept unit", () -> ((RadioGroup) settings.findViewById(R.id.rgUtil)).getCheckedRadioButtonId() == R.id.rbKmph, 10000);
    }

    @Test
    public void aCopterWithoutLampsIsSavedThroughAPauseAndALostLinkEndsTheSave() {
        for (String lamp : new String[]{"NOTI_ARMLED", "NOTI_GPSLED", "NOTI_HEADLED"}) {
            copter.getParams().remove(lamp);
        }
        SettingActivity settings = settings();
        page(settings, R.id.btn_preference);
        SeekBar back = (SeekBar) settings.findViewById(R.id.sbBackHeight);
        Host.waitUntil("the copter's values", () -> back.isEnabled() && settings.findViewById(R.id.sbFlyHeight).isEnabled()
                && settings.findViewById(R.id.sbSpeed).isEnabled(), 15000);
        assertEquals(View.GONE, settings.findViewById(R.id.ll_PilotLamp).getVisibility());

        // A change saved, after the late replies to the repeated reads, and the user leaves and
        // comes back while it is written.
        Host.pause(2000);
        back.setProgress(20);
        Host.click(settings, R.id.btn_done);
        Instrumentation phone = ShadowInstrumentation.getInstrumentation();
        phone.callActivityOnStop(settings);
        phone.callActivityOnStart(settings);
        saved(settings, R.string.write_Setting_done_text);
        assertEquals(3000f, copter.getParams().get("RTL_ALT"), 0f);

        // Another, and the copter is switched off while it is written.
        back.setProgress(30);
        Host.click(settings, R.id.btn_done);
        copter.drop();
        saved(settings, R.string.bluetoothIsNotConnected);
    }

    @Test
    public void firmwareVersionIsShownAndTheRadioIsPaired() {
        SettingActivity settings = settings();
        String version = String.format(settings.getString(R.string.rom_version_info), "3.1.3");
        page(settings, R.id.btn_about);
        Host.waitUntil("the version read", () -> version.equals(text(settings, R.id.tv_rom_version)), 10000);
        page(settings, R.id.btnUpdateFirmware);
        Host.waitUntil("the version shown", () -> version.equals(text(settings, R.id.tvCurrentFirmwareVersion)), 5000);

        page(settings, R.id.btnCheckFrequency);
        Host.click(settings, R.id.tvStartCheck); // home sends the pairing request
        Dialog prompt = Host.dialogWith(R.id.tv_title, 10000);
        assertEquals(settings.getString(R.string.pair_success_text), ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        prompt.dismiss();
        Host.idle();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void compassCalibrationTurnsThePhoneThenTheCopterAndWritesItsOffsets() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        SettingActivity settings = settings();
        page(settings, R.id.btn_compass);
        // The user turns the phone: left and right flat, nose up and down, rolled both ways.
        double[][] turns = {{90, 0, 0}, {-90, 0, 0}, {0, 60, 0}, {0, -60, 0}, {0, 0, 60}, {0, 0, -60}};
        for (double[] t : turns) {
            float[][] read = phone(t[0], t[1], t[2]);
            send(sensors, Sensor.TYPE_MAGNETIC_FIELD, read[1]);
            send(sensors, Sensor.TYPE_ACCELEROMETER, read[0]);
            Host.pause(250);
        }
        Host.waitUntil("the copter's check page", () -> settings.findViewById(R.id.circle) != null, 10000);
        // Then the copter: turned round flat, then, as the page asks, nose down.
        // The user goes on turning it until the page asks for the next posture, or says it is done.
        String nextPosture = settings.getString(R.string.adjust_copter_compass_info2);
        for (int round = 0; round < 5 && !nextPosture.equals(text(settings, R.id.tvInfo)); round++) {
            turnRound(copter, 0);
        }
        assertEquals(nextPosture, text(settings, R.id.tvInfo));
        for (int round = 0; round < 5 && (Host.dialog() == null || Host.dialog().findViewById(R.id.tvDoneCheck) == null); round++) {
            turnRound(copter, -90);
        }
        Dialog done = Host.dialogWith(R.id.tvDoneCheck, 10000);
        assertEquals("0%", ((TextView) done.findViewById(R.id.tvDeviation)).getText().toString());
        // The offsets written cancel each compass's bias.
        Host.waitUntil("the second compass written", () -> copter.getParams().get("COMPASS_OFS2_Z") != 0f, 10000);
        float[] offsets = {30, -45, 12, -20, 15, -35};
        String[] names = {"COMPASS_OFS_X", "COMPASS_OFS_Y", "COMPASS_OFS_Z", "COMPASS_OFS2_X", "COMPASS_OFS2_Y", "COMPASS_OFS2_Z"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], offsets[i], copter.getParams().get(names[i]), 1f);
        }
        done.findViewById(R.id.tvDoneCheck).performClick();
        Host.idle();
        assertTrue(settings.isFinishing());
    }

    /** One turn of the copter about the vertical, held at this pitch, in steps its sensors sample. */
    private static void turnRound(CopterDevice copter, float pitch) {
        for (int heading = 0; heading <= 360; heading += 6) {
            copter.hold(0, pitch, heading);
            Host.idle();
        }
        Host.pause(500);
    }

    /** What the accelerometer and the magnetometer read with the phone turned by yaw, pitch and roll (degrees). */
    private static float[][] phone(double yaw, double pitch, double roll) {
        double[][] r = mul(mul(rot(2, yaw), rot(0, pitch)), rot(1, roll)); // device to world
        double[] gravity = {0, 0, 9.81}, field = {0, 22, -40};
        return new float[][]{toDevice(r, gravity), toDevice(r, field)};
    }

    private static double[][] rot(int axis, double deg) {
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        double[][] m = new double[3][3];
        m[axis][axis] = 1;
        m[a][a] = c;
        m[a][b] = -s;
        m[b][a] = s;
        m[b][b] = c;
        return m;
    }

    private static double[][] mul(double[][] x, double[][] y) {
        double[][] m = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                for (int k = 0; k < 3; k++) {
                    m[i][j] += x[i][k] * y[k][j];
                }
            }
        }
        return m;
    }

    private static float[] toDevice(double[][] r, double[] world) {
        float[] v = new float[3];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                v[i] += (float) (r[k][i] * world[k]);
            }
        }
        return v;
    }

    /** A reading of the phone's sensor, delivered as the system does. */
    private static void send(SensorManager sensors, int type, float[] values) {
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(type), values)
                .setTimestamp(System.nanoTime()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** Waits for the save's dialog to close; the page tells the result and takes another save. */
    private static void saved(SettingActivity settings, int result) {
        Dialog saving = Host.dialog();
        Host.waitUntil("the save's end", () -> !saving.isShowing(), 60000);
        assertEquals(settings.getString(result), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.findViewById(R.id.btn_done).isEnabled());
    }

    /** A menu entry, and the page it swaps in. */
    private static void page(SettingActivity settings, int id) {
        Host.click(settings, id);
        Host.pause(200);
    }

    private static String text(SettingActivity activity, int id) {
        TextView v = (TextView) activity.findViewById(id);
        return v == null ? null : v.getText().toString();
    }
}
