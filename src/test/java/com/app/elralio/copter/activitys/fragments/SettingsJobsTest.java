package com.app.elralio.copter.activitys.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.elralio.copter.CopterSteps;
import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.SettingActivity;
import com.app.elralio.copter.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.CopterDevice;

/** Job 5: the settings of a connected copter, from home's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private CopterDevice copter;

    @BeforeClass
    public static void standIns() throws Exception {
        Host.startStandIns();
    }

    @Before
    public void newProcess() {
        copter = CopterSteps.newProcess();
    }

    private static SettingActivity settings() {
        Host.click(CopterSteps.connectedHome(), R.id.btn_setting);
        return Host.follow(SettingActivity.class, 5000);
    }

    @Test
    public void presetWritesItsPidParametersToTheCopter() {
        SettingActivity settings = settings();
        Host.click(settings, R.id.btn_copter_setting);
        Host.click(settings, R.id.btn_done); // the middle preset, 122
        Host.pause(500);
        System.out.println("DEBUG " + Host.screen(settings) + " " + ShadowToast.getTextOfLatestToast());
        String done = settings.getString(R.string.write_Setting_done_text);
        Host.waitUntil("the preset written", () -> done.equals(ShadowToast.getTextOfLatestToast()), 20000);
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
        Host.click(settings, R.id.btn_preference);
        SeekBar fly = (SeekBar) settings.findViewById(R.id.sbFlyHeight);
        SeekBar back = (SeekBar) settings.findViewById(R.id.sbBackHeight);
        SeekBar speed = (SeekBar) settings.findViewById(R.id.sbSpeed);
        Host.waitUntil("the copter's values", () -> fly.isEnabled() && back.isEnabled() && speed.isEnabled()
                && settings.findViewById(R.id.ll_PilotLamp).getVisibility() == View.VISIBLE, 15000);
        // Take-off item at 10 m, RTL_ALT 1500 cm, WPNAV_SPEED 500 cm/s = 18 km/h.
        assertEquals(String.format(settings.getString(R.string.setting_page_takeoff_height_meter_text), "10"), text(settings, R.id.tv_FlyHeight));
        assertEquals(String.format(settings.getString(R.string.setting_page_takeoff_height_meter_text), "15"), text(settings, R.id.tv_BackHeight));
        assertEquals(String.format(settings.getString(R.string.setting_page_kilometer_util_text), "18"), text(settings, R.id.tv_speed));

        settings.findViewById(R.id.rbKmph).performClick();
        fly.setProgress(10);   // 20 m
        back.setProgress(20);  // 30 m
        speed.setProgress(10); // 20 km/h
        Host.click(settings, R.id.btn_done);
        Host.waitUntil("the copter holds the values", () -> copter.getParams().get("RTL_ALT") == 3000f
                && copter.getParams().get("RTL_ALT_FINAL") == 2000f && copter.getMission().size() == 2
                && copter.getMission().get(1).z == 20f, 15000);
        assertEquals(2000 / 3.6f, copter.getParams().get("WPNAV_SPEED"), 0.01f);
        assertEquals(2000 / 3.6f, copter.getParams().get("WPNAV_LOIT_SPEED"), 0.01f);
        assertEquals(20, PreferenceUtil.getInt("TAKE_OFF_ARL"));

        // Kept: the page opened again shows the unit chosen.
        Host.click(settings, R.id.btn_copter_setting);
        Host.click(settings, R.id.btn_preference);
        Host.waitUntil("the kept unit", () -> ((RadioGroup) settings.findViewById(R.id.rgUtil)).getCheckedRadioButtonId() == R.id.rbKmph, 10000);
    }

    @Test
    public void firmwareVersionIsShownAndTheRadioIsPaired() {
        SettingActivity settings = settings();
        String version = String.format(settings.getString(R.string.rom_version_info), "3.1.3");
        Host.click(settings, R.id.btn_about);
        Host.pause(500);
        System.out.println("DEBUG " + Host.screen(settings));
        Host.waitUntil("the version read", () -> version.equals(text(settings, R.id.tv_rom_version)), 10000);
        Host.click(settings, R.id.btnUpdateFirmware);
        assertEquals(version, text(settings, R.id.tvCurrentFirmwareVersion));

        Host.click(settings, R.id.btnCheckFrequency);
        Host.click(settings, R.id.tvStartCheck); // home sends the pairing request
        Dialog prompt = Host.dialogWith(R.id.tv_title, 10000);
        assertEquals(settings.getString(R.string.pair_success_text), ((TextView) prompt.findViewById(R.id.tv_title)).getText().toString());
        prompt.dismiss();
        assertTrue(settings.isFinishing());
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
