/*
 * Starts, one per test, screens that the app's code never launches, by handing an explicit intent
 * for the activity class to Host.start, then checks what each shows and how its buttons answer.
 * The checks read view text through text(), started intents from Host.nextStarted, and toasts and
 * dialogs from Robolectric's shadows. The compass test registers a magnetic-field sensor with the
 * shadow SensorManager before the screen starts, so that the screen's listener can be found
 * afterwards and fed an accuracy change.
 */
package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ghost.StandardActivity;
import com.app.elralio.copter.utils.CopterUtil;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The screens nothing in the code starts, started by the host as Android would. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest extends Host.Fixture {
    /**
     * An explicit intent by class, as the system would start a declared activity; the activity
     * comes back already running.
     */
    private static Activity open(Class<? extends Activity> screen) {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void appStoreListsTheVersionsWithTheInstalledOneMarkedAndGoesBack() {
        Activity store = open(AppStoreActivity.class);
        LinearLayout rows = (LinearLayout) store.findViewById(R.id.content);
        List<String> titles = new ArrayList<>();
        // Rows sit in the content layout in a fixed order, so reading every row's title gives the
        // list compared below.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(text(rows.getChildAt(i), R.id.tv_title));
        }
        assertEquals("[Common version, Gyro version, Network version]", titles.toString());
        // The first row is the installed version: its button reads Installed and is disabled,
        // while the next row offers Download.
        TextView installed = (TextView) rows.getChildAt(0).findViewById(R.id.btn_download);
        assertEquals("Installed", installed.getText().toString());
        assertFalse(installed.isEnabled());
        assertEquals("Download", text(rows.getChildAt(1), R.id.btn_download));
        Host.click(store, R.id.btn_back);
        assertTrue(store.isFinishing());
    }

    @Test
    public void storeCircleOfFriendsAndAppDownloadOpenAndTheDownloadPageGoesBack() {
        // The store screen starts with an empty content layout.
        assertEquals(0, ((LinearLayout) open(StoreActivity.class).findViewById(R.id.content)).getChildCount());
        // Nothing on this screen is checked beyond that it starts without finishing.
        assertFalse(open(CircleOfFriendsActivity.class).isFinishing());
        Activity download = open(AppDownloadActivity.class);
        Host.click(download, R.id.app_btn_back);
        assertTrue(download.isFinishing());
    }

    @Test
    public void morePlayShowsSixEntriesAndATapTogglesItsDetail() {
        Activity more = open(MorePlayActivity.class);
        LinearLayout rows = (LinearLayout) more.findViewById(R.id.content);
        assertEquals(6, rows.getChildCount());
        // Whatever the detail icon's first visibility, one tap on the third row flips it between
        // VISIBLE and INVISIBLE and a second tap restores it, so the test holds for either
        // starting state.
        View detail = rows.getChildAt(2).findViewById(R.id.detail_icon);
        int shown = detail.getVisibility();
        rows.getChildAt(2).performClick();
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, detail.getVisibility());
        rows.getChildAt(2).performClick();
        assertEquals(shown, detail.getVisibility());
    }

    @Test
    public void oldHomeAnimatesItsLogoAndOpensStoreFlightAndLogin() {
        // The old home starts with the stored network state cleared; the more button's target is
        // checked against LoginActivity below.
        CopterUtil.newInstance().clearElralioNet();
        Activity home = open(HomePageActivity.class);
        // The logo's drawable is an AnimationDrawable that the screen has already set running when
        // it opens.
        assertTrue(((AnimationDrawable) ((ImageView) home.findViewById(R.id.logo)).getDrawable()).isRunning());
        Host.click(home, R.id.home_page_btn_store);
        // The clicks only record intents; each one's component class name shows which screen that
        // button targets.
        assertEquals(AppStoreActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        Host.click(home, R.id.home_page_btn_direction);
        assertEquals(StandardActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
        Host.click(home, R.id.home_page_btn_more);
        assertEquals(LoginActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void demoScreenShowsItsActionBarWhoseButtonsAnswer() {
        Activity demo = open(Main2Activity.class);
        // The demo screen puts a custom view into its action bar, and the title and both buttons
        // are looked up inside that view.
        View bar = demo.getActionBar().getCustomView();
        assertEquals("这是个标题", text(bar, R.id.center_title));
        bar.findViewById(R.id.left_btn).performClick();
        assertEquals("设置", ShadowToast.getTextOfLatestToast());
        bar.findViewById(R.id.right_btn).performClick();
        assertEquals("帮助", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void figureEightTipsCloseOnceTheCompassIsCalibrated() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The shadow SensorManager starts with no sensors; the compass is added before the screen
        // opens, so the screen finds one to register for.
        shadow.addSensor(compass);
        Activity tips = open(Draw8TipsActivity.class);
        // The phone's compass reports that it is calibrated.
        for (SensorEventListener l : new ArrayList<>(shadow.getListeners())) {
            // Only the listeners registered for the compass receive the accuracy change.
            if (shadow.hasListener(l, compass)) {
                l.onAccuracyChanged(compass, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
            }
        }
        // The success dialog is found by its yellow button, and its message is read from the
        // dialog's decor view.
        Dialog done = Host.dialogWith(R.id.btn_yellow, 5000);
        assertEquals("Compass calibration succeeded.", text(done.getWindow().getDecorView(), R.id.tv_message));
        done.findViewById(R.id.btn_yellow).performClick();
        assertTrue(tips.isFinishing());

        // A second instance checks the other way out: the skip button finishes the screen with no
        // calibration.
        Activity skipped = open(Draw8TipsActivity.class);
        Host.click(skipped, R.id.btn_skip);
        assertTrue(skipped.isFinishing());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
