package com.app.elralio.copter.activitys.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.AdapterView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.camera.activitys.ThumbnailActivity;
import com.app.elralio.copter.activitys.camera.activitys.UILImagePagerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

import javax.imageio.ImageIO;

/** The camera tests' part of the host: the way to the album, the phone's Wi-Fi, results, files. */
final class CameraHost {
    /** The folder the camera stand-in serves. */
    static final File DCIM = new File(Host.WORK, "camera");

    /**
     * Only static helpers; no instances.
     */
    private CameraHost() {
    }

    /** Home, then its camera button: the album screen. */
    static ThumbnailActivity album() {
        Host.click(Host.launchToHome(), R.id.btn_camara);
        return Host.follow(ThumbnailActivity.class, 10000);
    }

    /** A tap on the album's thumbnail at the position: the pager the grid opens. */
    static UILImagePagerActivity openPager(ThumbnailActivity album, int position) {
        tap(grid(album), position);
        return (UILImagePagerActivity) Host.start(Host.nextStarted());
    }

    /** Waits until the camera has had one more request for its file list than the given count. */
    static void waitForListRequest(int before) {
        // The file list request is the one with an empty path. Comparing its count with the count
        // taken before the action shows that a new request went out.
        Host.waitUntil("the camera asked for its files", () -> Collections.frequency(Host.camera.requests(), "") > before, 5000);
    }

    static AdapterView<?> grid(Activity activity) {
        return activity.findViewById(R.id.mPreviewGridview);
    }

    static void tap(AdapterView<?> list, int position) {
        // getChildAt counts only the visible children, so the position is offset by the first
        // visible one. E.g. position 5 with 3 first visible gives child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        Host.idle();
    }

    /** The phone is on the Wi-Fi network ssid, as the system reports it (one WifiManager for all screens). */
    static void joinWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // Set on the application's WifiManager, so every screen reads the same SSID.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // A connected Wi-Fi network is also reported, so checks of the active connection see Wi-Fi
        // as well.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** As Host.start, keeping the controller: for screens that the user leaves for another app and comes back to. */
    static <T extends Activity> ActivityController<T> open(Intent intent, Class<T> type) {
        Host.service();
        // The paused choreographer holds frame callbacks until the test idles the looper.
        ShadowChoreographer.setPaused(true);
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Host.pause(20);
        // Window focus comes after a short pause, as on a phone, for screens that act on gaining
        // focus.
        controller.windowFocusChanged(true);
        Host.idle();
        return controller;
    }

    /**
     * The screen's button opens the system's Wi-Fi settings; there the user joins the network ssid
     * and comes back, and the screen's result goes to the caller that started it.
     */
    static void viaWifiSettings(ActivityController<?> screen, int button, String ssid, Activity caller, Intent started) {
        Host.click(screen.get(), button);
        assertEquals("android.settings.WIFI_SETTINGS", Host.nextStarted().getAction());
        // Pause then stop is what the screen goes through while the settings app covers it.
        screen.pause().stop();
        // The network changes while the screen is stopped, so it sees the new SSID when it
        // restarts.
        joinWifi(ssid);
        screen.restart().resume();
        giveResult(caller, started, screen.get());
    }

    /** The finished screen's result, delivered to the screen that started it for a result. */
    static void giveResult(Activity caller, Intent started, Activity finished) {
        // The result is handed on only if the screen has finished, so its result code is final.
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        // receiveResult must get the same intent that was started for the result.
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.idle();
    }

    static void jpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        // A 32×24 picture; a new BufferedImage is all black. The preview test checks the width of
        // 32.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    static void clear(File dir) {
        dir.mkdirs();
        // Only plain files directly inside are deleted; a subfolder that holds files stays.
        for (File f : dir.listFiles()) {
            f.delete();
        }
    }
}
