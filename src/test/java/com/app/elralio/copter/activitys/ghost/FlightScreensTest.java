package com.app.elralio.copter.activitys.ghost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.CopterSteps;
import com.app.elralio.copter.PageScripts;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.LoginActivity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.utils.AuthCodeUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.elralio.gcs_amap.comms.FlightMode;
import com.elralio.gcs_amap.comms.GhostCmd;
import com.elralio.gcs_amap.comms.OnBluetoothConnectListener;
import com.elralio.gcs_amap.comms.msg_mission_item;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Scanner;

/** The three flight screens from home's buttons, flying the copter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlightScreensTest extends CopterSteps.Fixture {
    @Test
    public void standardFlightTakesOffReturnsLandsAndUploadsTheTotals() throws Exception {
        // nanoTime keeps the name apart from earlier registrations on the same server.
        String name = "pilot" + System.nanoTime() % 100000 + "@copter.example";
        String id = register(name, "secret1");
        HomePage2Activity home = Host.home();
        login(home, name, "secret1");
        // Connecting before the screen opens lets the screen find the copter connected and the
        // preset read.
        connect();
        Host.click(home, R.id.btn_standard);
        WebView page = page(Host.follow(StandardActivity.class, 10000));
        // Waits until the page has been sent these exact battery and satellite calls.
        script("showbattery(0.95)");
        script("showsatellite(10)");

        go(page, "newTakeoff");
        Host.waitUntil("the climb", () -> copter.isArmed() && copter.getAltitude() >= 6, 10000);
        // Only the prefix is matched, so any height reading counts.
        script("showheight(");
        go(page, "rtl");
        Host.waitUntil("the return", () -> copter.getMode() == FlightMode.RTL, 10000);
        // The page must be told of the RTL mode by its numeric value.
        script("showmode(" + FlightMode.RTL.getValue() + ")");
        Host.pause(600); // the app's mode request is settled by its next check, 500 ms on
        go(page, "land");
        Host.waitUntil("the landing", () -> copter.getMode() == FlightMode.LAND && !copter.isArmed(), 10000);
        // lockevent() is the page call run once the copter has disarmed.
        script("lockevent()");
        // Polls until the totals are no longer the all-zero reply.
        Host.waitUntil("the totals on the server", () -> !totals(id).startsWith("{\"distance\":\"0\",\"seconds\":\"0\""), 10000);
        // Distance must be 0, seconds a single digit from 1 to 9 and height from 6 to 9, so a
        // reply like {"distance":"0","seconds":"4","height":"7"} passes.
        assertTrue(totals(id), totals(id).matches("\\{\"distance\":\"0\",\"seconds\":\"[1-9]\",\"height\":\"[6-9]\"}"));
    }

    @Test
    public void avatarFollowsThePhone() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled on the shadow before simulated fixes reach listeners.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        HomePage2Activity home = Host.home();
        connect();
        Host.click(home, R.id.btn_avatar);
        WebView page = page(Host.follow(AvatarActivity.class, 10000));
        // The phone, 55 m north of the copter, which faces north.
        shadowOf(gps).simulateLocation(fix(22.5436, 113.95102));

        go(page, "newTakeoff");
        Host.waitUntil("the climb", () -> copter.getAltitude() >= 8, 10000);
        // The wait below expects this command to put the copter in LOITER.
        go(page, "avatarmodechange5");
        Host.waitUntil("the hold", () -> copter.getMode() == FlightMode.LOITER, 10000);
        Host.pause(500); // out of GUIDED, the app takes the height the copter reports as its target
        go(page, "follow");
        // Waits until the page has been told that following is on.
        script("setfollowed(1)");
        shadowOf(gps).simulateLocation(fix(22.5438, 113.95102)); // the user walks 22 m north
        // Waits until the copter has received an override whose second value is below 1400.
        Host.waitUntil("the copter steered north", () -> copter.getLastOverride() != null && copter.getLastOverride()[1] < 1400, 10000);
    }

    @Test
    public void wayPointMissionReachesTheCopterWhole() {
        HomePage2Activity home = Host.home();
        connect();
        Host.click(home, R.id.btnWayPoint);
        WebView page = page(Host.follow(WayPointActivity.class, 10000));
        // Each flightPlan command adds one waypoint with its number, position, height and speed.
        go(page, "flightPlan?number=1&lat=22.5440&lng=113.9520&height=20&speed=5");
        go(page, "flightPlan?number=2&lat=22.5450&lng=113.9530&height=30&speed=5");
        go(page, "flightPlan?number=3&lat=22.5460&lng=113.9510&height=25&speed=5");
        go(page, "startWriting?takeoffHeight=12");

        // The three points and the take-off height have to arrive as nine mission items before
        // anything is checked.
        Host.waitUntil("the whole mission on the copter", () -> copter.getMission().size() == 9, 20000);
        List<msg_mission_item> items = copter.getMission();
        // Item 1 is the take-off, at the 12 given to startWriting.
        assertEquals(GhostCmd.TAKEOFF.getValue(), items.get(1).command);
        assertEquals(12f, items.get(1).z, 0f);
        int[] heights = {20, 30, 25};
        for (int i = 0; i < 3; i++) {
            // The waypoints sit at items 2, 4 and 6 (i = 0, 1, 2), each with its own height; items
            // 3, 5 and 7 aren't checked.
            assertEquals(GhostCmd.WAYPOINT.getValue(), items.get(2 + 2 * i).command);
            assertEquals(heights[i], items.get(2 + 2 * i).z, 0f);
        }
        assertEquals(GhostCmd.RETURN_TO_LAUNCH.getValue(), items.get(8).command);
        // Waits for the page call that reports the written mission.
        script("writeSucceed(8)");
    }

    // ---------------------------------------------------------------- the user's steps

    /**
     * The copter (flying preset 222, one the flight screens take) switched on and bonded, connected
     * as the Bluetooth dialog does; home has read its firmware version and preset.
     */
    private void connect() {
        preset222();
        // The listener does nothing; the connection is observed by polling below.
        GhostBaseActivity.copterClient.connect(CopterSteps.MAC, new OnBluetoothConnectListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure() {
            }
        });
        Host.waitUntil("the copter's heartbeat", () -> GhostBaseActivity.copterClient.isCopterConnected(), 10000);
        // Home reads the firmware version and the PID preset after the heartbeat, and the flight
        // screens need both.
        Host.waitUntil("the firmware version", () -> GhostBaseActivity.firmwareVersion != null, 10000);
        Host.waitUntil("the PID preset", () -> HomePage2Activity.myPid != null, 10000);
    }

    /** Home's chat button, then the login of the user's name and password. */
    private static void login(HomePage2Activity home, String name, String password) {
        Host.click(home, R.id.btn_chat);
        LoginActivity login = Host.follow(LoginActivity.class, 5000);
        Host.type(login, R.id.et_username, name);
        Host.type(login, R.id.et_password, password);
        Host.click(login, R.id.btn_login);
        String ok = login.getString(R.string.login_userlogin_success);
        // The success toast shows that the login went through.
        Host.waitUntil("the login", () -> ShadowToast.showedToast(ok), 10000);
        // The login screen stops receiving EventBus events posted after this.
        EventBus.getDefault().unregister(login);
    }

    /** The flight screen's page has loaded and tells the app it may send it everything. */
    private static WebView page(Activity screen) {
        // The WebView is the first child of the xwalkWebView container.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(R.id.xwalkWebView)).getChildAt(0);
        // Robolectric doesn't load pages, so the load callbacks are fired by hand.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        // The two ready commands tell the app it may now run scripts in the page.
        go(web, "youcansetexceptmap");
        go(web, "youcansetmap");
        return web;
    }

    /** What a button of the page does: it navigates to the app's command URL. */
    private static void go(WebView web, String command) {
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "copter://" + command));
        Host.idle();
    }

    /** Waits until the app has run a script in the page that starts with the call. */
    private static void script(String call) {
        Host.waitUntil("the page call " + call, () -> PageScripts.scripts.stream().anyMatch(s -> s.startsWith(call)), 10000);
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        // Time and elapsed realtime are both set to now, so the fix counts as current.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    // ---------------------------------------------------------------- the world around the phone

    /** A user registered earlier on another phone; returns the user's id. */
    private static String register(String name, String password) throws Exception {
        // The validation request comes first so that Host.web.lastCode(name) has a code for the
        // register call.
        post(RuntimeEnvironment.getApplication().getString(R.string.user_validate_url_post), name, "1", "1");
        String bean = post(PropertiesUtils.USER_REGISTER_URL.value(), name, password, Host.web.lastCode(name));
        // Takes the digits after "id": with or without a quote, so {"id":"42",...} gives "42"; a
        // reply without an id comes back unchanged.
        return bean.replaceAll(".*\"id\":\"?([0-9]+).*", "$1");
    }

    /** The user's flight totals on the server, as the app's GET_FLIGHT_TOTAL_URL gets them. */
    private static String totals(String id) {
        try {
            // The checked exception becomes an AssertionError so totals() can be called inside
            // waitUntil's lambda.
            return post(PropertiesUtils.GET_FLIGHT_TOTAL_URL.value(), id, "", "");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String post(String url, String a, String b, String c) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The body is one form field, params, holding the URL-encoded authCode of the three
            // values.
            out.write(("params=" + URLEncoder.encode(AuthCodeUtil.authCode(a, b, c), "UTF-8")).getBytes("UTF-8"));
        }
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The \A delimiter reads the whole reply as one token; an empty reply gives "".
            return s.hasNext() ? s.next() : "";
        }
    }
}
