/*
 * Flies one scripted flight through the app and checks how it handles a low battery. The flight
 * opens the connected home screen, enters the standard flight screen and loads its web page. It
 * drives that page through its WebViewClient, takes off, and lowers the fixture's copter battery
 * once the copter has climbed. The later checks are Host.waitUntil calls run in order, each with
 * its own label and timeout.
 */
package com.app.elralio.copter.activitys.ghost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.app.elralio.copter.CopterSteps;
import com.app.elralio.copter.Host;
import com.app.elralio.copter.PageScripts;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.elralio.gcs_amap.comms.FlightMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** In flight the copter reports a low battery; the app tells the user and the copter comes home. */
@RunWith(RobolectricTestRunner.class)
public class LowBatteryTest extends CopterSteps.Fixture {
    @Test
    public void lowBatteryInFlightIsToldAndTheCopterReturnsAndLands() {
        preset222();
        HomePage2Activity home = CopterSteps.connectedHome();
        Host.waitUntil("the preset", () -> HomePage2Activity.myPid != null, 10000);
        Host.click(home, R.id.btn_standard);
        StandardActivity screen = Host.follow(StandardActivity.class, 10000);
        // The page's WebView is the first child of the xwalkWebView container, not the container
        // itself.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(R.id.xwalkWebView)).getChildAt(0);
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        go(page, "youcansetexceptmap");
        go(page, "youcansetmap");
        go(page, "newTakeoff");
        // The battery drops only once the copter is armed and at least 6 up, so the prompt is
        // tested in flight.
        Host.waitUntil("the climb", () -> copter.isArmed() && copter.getAltitude() >= 6, 15000);

        copter.setBattery(18);
        String rtl = screen.getString(R.string.speak_rtl_text);
        Host.waitUntil("the low-battery prompt", () -> ShadowToast.showedToast(rtl), 10000);
        Host.waitUntil("the page's landing button", () -> PageScripts.scripts.contains("showPushBtn()"), 5000);
        assertTrue(copter.getMode() == FlightMode.RTL);
        Host.waitUntil("the copter home and down", () -> !copter.isArmed() && copter.getAltitude() == 0, 20000);
        Host.waitUntil("the page told of the landing", () -> PageScripts.scripts.contains("lockevent()"), 5000);
    }

    /** What a button of the page does: it navigates to the app's command URL. */
    private static void go(WebView web, String command) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "copter://" + command));
        Host.idle();
    }
}
