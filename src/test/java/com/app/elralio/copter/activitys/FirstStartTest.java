/*
 * Drives the app through a first and a second start under Robolectric, checking that the GPS
 * offset data is offered as a download, unpacked into the config data folder, and not offered
 * again. The test clears both offset files and the downloaded zip, confirms AntiLatLng leaves a
 * position unchanged without them, then launches and accepts the download dialog. It compares each
 * unpacked file byte for byte with the matching entry of the reference zip. The second launch
 * relies on the files the first one left behind, so the two halves must run in this order within
 * the one test.
 */
package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.bean.LatLng;
import com.app.elralio.copter.utils.MapUtil;
import com.app.elralio.copter.utils.file.ConfigFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The first start fetches and unzips the GPS data; the next start goes straight home. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends Host.Fixture {
    /**
     * The reference archive: its byte length is the size the download dialog must show, and its
     * entries are the expected contents of the unpacked files.
     */
    private static final File ZIP = new File(Host.WORK, "web/gpsdata.zip");

    @Test
    public void firstStartDownloadsGpsDataAndTheNextGoesStraightHome() throws IOException {
        // A fresh install: nothing of an earlier start on the phone.
        for (String name : new String[]{ConfigFile.CHINAOFFSET_FILE_NAME, ConfigFile.ANTICHINAOFFSET_FILE_NAME}) {
            // The return value of delete is ignored, so a file that is already absent does not
            // fail the test.
            new File(ConfigFile.CONFIG_DATA_PATH, name).delete();
        }
        // The downloaded archive is removed as well, so no copy from an earlier run is left on the
        // SD path.
        new File(ConfigFile.CONFIG_SD_PATH, ConfigFile.GPS_ZIP_FILE).delete();
        // Until the data is in, a position goes on the map where it is, unshifted.
        LatLng here = new LatLng(22.5431, 113.9510);
        // MapUtil is built through ReflectionHelpers.callConstructor; the checks below use zero
        // tolerance, so any shift at all fails.
        LatLng shown = ReflectionHelpers.callConstructor(MapUtil.class).AntiLatLng(here);
        assertEquals(here.latitude, shown.latitude, 0);
        assertEquals(here.longitude, shown.longitude, 0);

        Host.launch();
        Host.follow(MainActivity.class, 30000);
        Dialog offer = Host.dialogWith(R.id.tvDownload, 10000);
        TextView size = (TextView) offer.findViewById(R.id.tvFileSize);
        // The offered size is the byte count followed by "B": a 1048576-byte zip must show
        // "1048576B".
        Host.waitUntil("the size offered", () -> size.getText().toString().equals(ZIP.length() + "B"), 10000);
        offer.findViewById(R.id.tvDownload).performClick();
        Host.follow(HomePage2Activity.class, 60000);
        Host.dialogWith(R.id.tvEnter, 10000);
        // Each entry is read whole with readFully into an array sized by its recorded size, so a
        // short unpacked file and a long one both fail the comparison.
        try (ZipFile zip = new ZipFile(ZIP)) {
            for (String name : new String[]{ConfigFile.CHINAOFFSET_FILE_NAME, ConfigFile.ANTICHINAOFFSET_FILE_NAME}) {
                ZipEntry entry = zip.getEntry(name);
                byte[] expected = new byte[(int) entry.getSize()];
                new DataInputStream(zip.getInputStream(entry)).readFully(expected);
                assertArrayEquals(name, expected, Files.readAllBytes(new File(ConfigFile.CONFIG_DATA_PATH, name).toPath()));
            }
        }

        // Nothing is cleared before this launch, so the offset files written by the first start
        // are still present.
        Host.launch();
        Host.follow(MainActivity.class, 30000);
        // Host.dialog() may be null, so the assertion passes both when no dialog is showing and
        // when the dialog has no download button.
        assertNull("no download offered on the second start", Host.dialog() == null ? null : Host.dialog().findViewById(R.id.tvDownload));
        Host.follow(HomePage2Activity.class, 30000);
    }
}
