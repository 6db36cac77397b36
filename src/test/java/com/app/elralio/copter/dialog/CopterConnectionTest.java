/*
 * Walks the copter connection from home's Bluetooth dialog, end to end, against the fixture's
 * copter. A scan shows a searching dialog, discovery lists one device by name, the edit dialog
 * renames it, and the list connects to it. After connecting, the test waits for what the app reads
 * and writes over the link: the firmware version, FS_POWER_RTL raised from 1 to 3, and the preset
 * panel. It then drops the link, broadcasts the ACL disconnect and reattaches the copter, to check
 * that the app reconnects by itself and reads the version again. Each wait carries its own label
 * and timeout, so a stalled step fails with a name.
 */
package com.app.elralio.copter.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.CopterSteps;
import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.ghost.base.GhostBaseActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Home's Bluetooth dialog scans, lists, renames and connects the copter; the app reconnects after a drop. */
@RunWith(RobolectricTestRunner.class)
public class CopterConnectionTest extends CopterSteps.Fixture {
    @Test
    public void copterIsFoundRenamedConnectedReadAndReconnectedAfterADrop() {
        // The copter flies preset 222 and its low-battery failsafe is still the old one (1).
        preset222();
        // Starting at 1 means the later wait for 3 can only pass if the app writes the failsafe.
        copter.getParams().put("FS_POWER_RTL", 1f);
        HomePage2Activity home = Host.launchToHome();
        Dialog dialog = CopterSteps.bluetoothDialog(home);
        // Fetched right after the list opens, this is the search's progress dialog rather than the
        // list; both are later checked to have left the event bus.
        Dialog searching = Host.dialog();
        assertEquals(home.getString(R.string.searching_text), ((TextView) searching.findViewById(R.id.tvInfo)).getText().toString());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        CopterSteps.discover(CopterSteps.MAC);
        assertFalse("the search ends", searching.isShowing());
        ListView rows = CopterSteps.rows(dialog);
        assertEquals("ELRALIO UAV 3F", CopterSteps.rowText(rows, 0));

        rows.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        Dialog edit = Host.dialogWith(R.id.etName, 5000);
        ((EditText) edit.findViewById(R.id.etName)).setText("Back garden");
        edit.findViewById(R.id.btnConfirm).performClick();
        // The rows are fetched again on every poll, since the list may be rebuilt after the
        // rename.
        Host.waitUntil("the new name", () -> "Back garden".equals(CopterSteps.rowText(CopterSteps.rows(dialog), 0)), 5000);

        CopterSteps.connect(dialog, 0);
        // The closed dialogs (the search's progress, then the list) leave the event bus.
        assertFalse(EventBus.getDefault().isRegistered(searching));
        assertFalse(EventBus.getDefault().isRegistered(dialog));
        // FeatureActivity's listeners: the heartbeat reads the version, then the failsafe and the preset.
        Host.waitUntil("the version", () -> "3.1.3".equals(GhostBaseActivity.firmwareVersion), 10000);
        // The exact value 3 is compared, so a write of any other value times out after 10 s.
        Host.waitUntil("the failsafe written", () -> copter.getParams().get("FS_POWER_RTL") == 3f, 10000);
        Host.waitUntil("the preset shown", () -> home.findViewById(R.id.home_page2_change_copter).getVisibility() == View.VISIBLE, 15000);
        // The search button is expected to stay disabled while a copter is connected.
        assertFalse(home.findViewById(R.id.btn_search_bluetooth).isEnabled());

        // The copter is switched off and on again: App's timer connects to the saved address.
        copter.drop();
        // The test waits for the client to see the drop first, so the broadcast below arrives
        // while the link is already down.
        Host.waitUntil("the drop", () -> !GhostBaseActivity.copterClient.isConnected(), 10000);
        // The broadcast carries the copter's own device as its extra, as the system sends it when
        // a link is lost.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CopterSteps.MAC)));
        Host.idle();
        assertEquals(home.getString(R.string.bluetooth_disconnection_text), ShadowToast.getTextOfLatestToast());
        // The version is cleared on disconnect, so the wait for "3.1.3" after reconnecting proves
        // the app read it again.
        assertEquals(null, GhostBaseActivity.firmwareVersion);
        copter.attach(CopterSteps.MAC, "ELRALIO UAV");
        // The reconnection gets 15 s, which covers the app's own retry timer.
        Host.waitUntil("the reconnection", () -> GhostBaseActivity.copterClient.isConnected(), 15000);
        Host.waitUntil("the version read again", () -> "3.1.3".equals(GhostBaseActivity.firmwareVersion), 10000);
    }
}
