package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.app.elralio.copter.CopterSteps;
import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/**
 * Firmware: the settings' firmware page asks the web server for a newer firmware than the
 * copter's; the update screen downloads the bootloader and firmware and sends both to the copter
 * frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends CopterSteps.Fixture {
    /**
     * The web server's release file. It is deleted after each test so no offer carries over.
     */
    private static final File RELEASE = new File(Host.WORK, "web/firmware.properties");

    @After
    public void noRelease() {
        // Deleting a file that is not there is not an error.
        RELEASE.delete();
    }

    @Test
    public void updateDownloadsTheNewerFirmwareAndUploadsItToTheCopter() throws Exception {
        // Seeded random bytes: the same on every run, with seeds 1 and 2 keeping the two images
        // apart.
        byte[] boot = image(700, 1);
        byte[] firmware = image(2600, 2);
        // The names release() gives as bootload and url.
        Files.write(new File(Host.WORK, "web/CopterBoot_4.bin").toPath(), boot);
        Files.write(new File(Host.WORK, "web/Elralio_3.1.5.bin").toPath(), firmware);

        Host.click(CopterSteps.connectedHome(), R.id.btn_setting);
        SettingActivity settings = Host.follow(SettingActivity.class, 5000);
        Host.click(settings, R.id.btnUpdateFirmware);
        // Lets the firmware page open before its button is pressed.
        Host.pause(200);
        // The copter has 3.1.3 (12547), the latest release.
        release(12547);
        Host.click(settings, R.id.btnUpdate);
        String current = settings.getString(R.string.almost_lastest_version);
        // The offered release equals the copter's version, so only the notice appears.
        Host.waitUntil("the up-to-date notice", () -> ShadowToast.showedToast(current), 15000);

        UpdateFirmwareActivity update = downloaded(settings);
        Host.click(update, R.id.btnUpdate);
        Host.waitUntil("the upload", () -> update.getString(R.string.firmware_upload_success).equals(text(update, R.id.tvTitle)), 60000);
        assertEquals("100%", text(update, R.id.tvPercentNearProgressBar));
        // true reads the bootloader image the copter received, false the firmware image.
        assertArrayEquals(boot, copter.getImage(true));
        assertArrayEquals(firmware, copter.getImage(false));
    }

    @Test
    public void cancelAfterTheBootloaderSendsNoFirmware() throws Exception {
        Files.write(new File(Host.WORK, "web/CopterBoot_4.bin").toPath(), image(700, 1));
        Files.write(new File(Host.WORK, "web/Elralio_3.1.5.bin").toPath(), image(2600, 2));
        Host.click(CopterSteps.connectedHome(), R.id.btn_setting);
        SettingActivity settings = Host.follow(SettingActivity.class, 5000);
        Host.click(settings, R.id.btnUpdateFirmware);
        Host.pause(200);
        UpdateFirmwareActivity update = downloaded(settings);
        Host.click(update, R.id.btnUpdate);
        // 100% here is reached by the bootloader, which is sent first.
        Host.waitUntil("the bootloader sent", () -> "100%".equals(text(update, R.id.tvPercentNearProgressBar)), 60000);
        // The firmware follows two seconds later, unless the user cancels first; sent, it would
        // reach the copter about four seconds after the cancel.
        update.onBackPressed();
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 8 s of wall-clock time covers the 2 s delay and the 4 s delivery. Short pauses let the
        // app's work run in between.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            Host.pause(20);
        }
        // null: no firmware reached the copter.
        assertNull(copter.getImage(false));
    }

    /** Offers 3.1.5 on the firmware page and downloads it on the update screen that opens. */
    private static UpdateFirmwareActivity downloaded(SettingActivity settings) throws Exception {
        // 12549 is newer than the copter's 12547, so this time the update screen opens.
        release(12549);
        // The phone's battery, as the system's sticky broadcast tells it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Host.click(settings, R.id.btnUpdate);
        UpdateFirmwareActivity update = Host.follow(UpdateFirmwareActivity.class, 15000);
        assertEquals(update.getString(R.string.version) + "3.1.5", text(update, R.id.tvFirmwareVersion));
        Host.click(update, R.id.btnUpdate);
        Host.waitUntil("the download", () -> update.getString(R.string.firmware_had_been_downloaded).equals(text(update, R.id.tvTitle)), 15000);
        return update;
    }

    /** The firmware release the web server offers: 0x3105 = 12549 is 3.1.5, with boot loader 4 (the copter has 3). */
    private static void release(int versionCode) throws Exception {
        // The url and bootload names match the files the tests write under web/.
        Files.write(RELEASE.toPath(), ("type=firmware\nversionCode=" + versionCode + "\nversion=3.1.5\nurl=Elralio_3.1.5.bin\n"
                + "bootload=CopterBoot_4.bin\nblVersion=4\ncontent=Steadier hover\n").getBytes("UTF-8"));
    }

    private static byte[] image(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    private static String text(UpdateFirmwareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
