package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import com.app.elralio.copter.CopterSteps;
import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.bean.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

/**
 * Job 6: the firmware update screen (nothing in the app starts it; the host does) downloads the
 * bootloader and firmware from the web server and sends both to the copter frame by frame.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends CopterSteps.Fixture {
    @Test
    public void bootloaderAndFirmwareAreDownloadedAndUploadedToTheCopter() throws Exception {
        byte[] boot = image(700, 1);
        byte[] firmware = image(2600, 2);
        VersionInfo info = new VersionInfo();
        info.version = "3.1.5";
        info.content = "Steadier hover";
        info.bootload = "CopterBoot_3.bin";
        info.btmd5 = publish(info.bootload, boot);
        info.url = "Elralio_3.1.5.bin";
        info.fwmd5 = publish(info.url, firmware);
        info.size = firmware.length / 1024f;

        CopterSteps.connectedHome();
        // The phone's battery, as the system's sticky broadcast tells it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        UpdateFirmwareActivity update = (UpdateFirmwareActivity) Host.start(
                new Intent(RuntimeEnvironment.getApplication(), UpdateFirmwareActivity.class).putExtra("updateInfo", info));
        Host.click(update, R.id.btnUpdate);
        Host.waitUntil("the download", () -> update.getString(R.string.firmware_had_been_downloaded).equals(text(update, R.id.tvTitle)), 15000);

        Host.click(update, R.id.btnUpdate);
        Host.waitUntil("the upload", () -> update.getString(R.string.firmware_upload_success).equals(text(update, R.id.tvTitle)), 60000);
        assertEquals("100%", text(update, R.id.tvPercentNearProgressBar));
        assertArrayEquals(boot, copter.getImage(true));
        assertArrayEquals(firmware, copter.getImage(false));
    }

    private static byte[] image(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** Puts the file on the web server's files folder; returns its MD5 as the version check gives it. */
    private static String publish(String name, byte[] content) throws Exception {
        Files.write(new File(Host.WORK, "web/" + name).toPath(), content);
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
    }

    private static String text(UpdateFirmwareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
