package com.app.elralio.copter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.elralio.copter.bean.CopterData;
import com.app.elralio.copter.thread.ParameterThread;
import com.elralio.gcs_amap.comms.CopterClient;


import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import stubs.CopterDevice;

/** A user's steps with the copter: the phone's start, home's Bluetooth dialog, and the system's Bluetooth broadcasts. */
public final class CopterSteps {
    public static final String MAC = "00:15:83:0C:BF:3F";
    private static CopterDevice last;

    private CopterSteps() {
    }

    /** What each copter job test starts from: a new process, its copter switched on; off after the test. */
    public abstract static class Fixture extends Host.Fixture {
        protected CopterDevice copter;

        @Before
        @Override
        public void newProcess() {
            copter = CopterSteps.newProcess();
        }

        @After
        public void copterOff() {
            off();
        }

        /** The copter flies preset 222, one the flight screens open at once. */
        protected void preset222() {
            copter.getParams().put("RATE_PIT_P", 0.14f);
            copter.getParams().put("RATE_PIT_I", 0.1f);
            copter.getParams().put("RATE_PIT_D", 0.006f);
        }
    }

    /**
     * Of an earlier test's process, neither the event bus, the copter link (a static of the app),
     * the version reads, the last flight's figures, the phone's managers nor the pages' scripts are
     * left; the copter of this test is switched on and in range.
     */
    public static CopterDevice newProcess() {
        Host.newProcess();
        GhostBaseActivity.cleanFirmwareVersion();
        GhostBaseActivity.alreadyCheckedSdkVersion = false;
        GhostBaseActivity.readPID = true;
        GhostBaseActivity.readPidMap = null;
        HomePage2Activity.myPid = null;
        // The flight screen's loop and the parameter jobs of earlier screens end with their process.
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "processingFlag", false);
        ParameterThread.Parameter_queue.clear();
        GhostBaseActivity.isFlying = false;
        GhostBaseActivity.isLowBatteryRtl = false;
        CopterData.getCopterData().cleanData();
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "locationManager", null);
        ReflectionHelpers.setStaticField(GhostBaseActivity.class, "sensorManager", null);
        PageScripts.scripts.clear();
        last = new CopterDevice();
        last.attach(MAC, "ELRALIO UAV");
        return last;
    }

    /** The copter switched off and the test's process gone: its link must not reach the next one. */
    public static void off() {
        CopterClient old = GhostBaseActivity.copterClient;
        if (old != null) {
            // Its timers and threads outlive the process here: nothing of them may reach another.
            old.SetOnDataReceiveEvent(null);
            old.copterConnectionListener.clear();
            old.shutDownConnectExecutor();
            old.disconnect();
            GhostBaseActivity.copterClient = null;
        }
        if (last != null) {
            last.drop();
            last = null;
        }
    }

    /** Home's search button: the Bluetooth dialog, focused as the window manager does, scanning. */
    public static Dialog bluetoothDialog(HomePage2Activity home) {
        Host.click(home, R.id.btn_search_bluetooth);
        Dialog dialog = Host.dialogWith(R.id.lvBluetooth, 5000);
        dialog.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        Host.idle();
        return dialog;
    }

    /** What the system's discovery reports: the device found, then the end of the scan. */
    public static void discover(String mac) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, device.getName()));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.pause(100);
    }

    /** The system's broadcast once the phone's link to the device is up. */
    public static void aclConnected(String mac) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)));
        Host.idle();
    }

    /** The list rows of the Bluetooth dialog, laid out. */
    public static ListView rows(Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.lvBluetooth);
        Host.waitUntil("the rows", () -> list.getChildCount() == list.getAdapter().getCount(), 5000);
        return list;
    }

    public static String rowText(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText().toString();
    }

    /** Taps the row and waits for the link and the copter's heartbeat. */
    public static void connect(Dialog dialog, int row) {
        ListView list = rows(dialog);
        list.performItemClick(list.getChildAt(row), row, row);
        Host.waitUntil("the connection", () -> !dialog.isShowing(), 15000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connect_bluetooth_success_text),
                ShadowToast.getTextOfLatestToast());
        aclConnected(MAC);
        Host.waitUntil("the copter's heartbeat", () -> GhostBaseActivity.copterClient.isCopterConnected(), 10000);
    }

    /** From the start to home with the copter connected through the dialog, its version read. */
    public static HomePage2Activity connectedHome() {
        HomePage2Activity home = Host.launchToHome();
        Dialog dialog = bluetoothDialog(home);
        discover(MAC);
        connect(dialog, 0);
        Host.waitUntil("the firmware version", () -> GhostBaseActivity.firmwareVersion != null, 10000);
        assertTrue(GhostBaseActivity.copterClient.isConnected());
        return home;
    }
}
