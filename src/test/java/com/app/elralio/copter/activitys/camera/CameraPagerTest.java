/*
 * Tests of the image pager in camera mode and of the share refused on the camera's Wi-Fi, driven
 * by clicks and checked by toasts, folder contents, DCIM and the requests Host.camera recorded.
 * cameraPager builds the camera-mode intent from names of files on the camera. Download and delete
 * reach the camera asynchronously, so their results are polled with Host.waitUntil and not read
 * right after the click.
 */
package com.app.elralio.copter.activitys.camera;

import static com.app.elralio.copter.activitys.camera.CameraHost.DCIM;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.camera.activitys.DownloadActivity;
import com.app.elralio.copter.activitys.camera.activitys.PleaseSwitchWifiActivity;
import com.app.elralio.copter.activitys.camera.activitys.ThumbnailActivity;
import com.app.elralio.copter.activitys.camera.activitys.UILImagePagerActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;
import com.app.elralio.copter.utils.PropertiesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What the camera jobs rest on past the file list: the pager in camera mode, opened with the intent
 * that ThumbnailActivity.startImagePagerActivity builds for the camera's files (the grid itself never
 * gets them: CameraUtil's blank file-name filters, see CameraJobsTest), the download service, the
 * camera delete, and the share refused on the camera's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPagerTest extends Host.Fixture {
    /**
     * The last two bytes differ from the HD video's, so comparing the saved file with this array
     * shows which of the two was fetched.
     */
    private static final byte[] SD_VIDEO = {0, 0, 0, 8, 'f', 't', 'y', 'p', 'S', 'D'};

    @Before
    public void emptyFolders() {
        CameraHost.clear(DCIM);
        CameraHost.clear(new File(StaticValues.sElralioRealPhotoDirPath));
    }

    @Test
    public void videoDownloadsAsItsStandardDefinitionTwinAndPhotoDeletesOnTheCamera() throws IOException {
        // The camera holds a photo, the HD video with its .THM picture, and the video's
        // standard-definition twin VID00012T.MOV.
        CameraHost.jpeg(new File(DCIM, "IMGP0001.JPG"));
        Files.write(new File(DCIM, "VID00011.MOV").toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p', 'H', 'D'});
        CameraHost.jpeg(new File(DCIM, "VID00011.THM"));
        Files.write(new File(DCIM, "VID00012T.MOV").toPath(), SD_VIDEO);
        CameraHost.joinWifi("ELRALIO-CAM-7F21");
        ThumbnailActivity album = CameraHost.album();
        // The pager opens on the video's thumbnail URL at position 0, with the photo at position
        // 1.
        UILImagePagerActivity pager = cameraPager(album, "VID00011.MOV?act=thm", "IMGP0001.JPG");

        // Downloading from the HD video's entry asks the camera for VID00012T.MOV, as the toast
        // and the request list both show.
        Host.click(pager, R.id.btnDownloadThisPhoto);
        assertEquals("Downloading the standard-definition copy: VID00012T.MOV", ShadowToast.getTextOfLatestToast());
        File saved = new File(StaticValues.sElralioRealPhotoDirPath, "VID00012T.MOV");
        // Polls up to 10 s for the file to exist under the twin's name in the photo folder.
        Host.waitUntil("the download renamed", saved::isFile, 10000);
        assertArrayEquals(SD_VIDEO, Files.readAllBytes(saved.toPath()));
        // Exactly one file, so the HD video was not saved alongside its twin.
        assertEquals(1, new File(StaticValues.sElralioRealPhotoDirPath).list().length);
        assertTrue(Host.camera.requests().toString(), Host.camera.requests().contains("VID00012T.MOV"));

        Host.click(album, R.id.btDownloadingMissionList);
        Activity downloads = Host.follow(DownloadActivity.class, 5000);
        Host.waitUntil("the mission listed", () -> Host.screen(downloads).contains("Download complete."), 5000);
        assertTrue(Host.screen(downloads), Host.screen(downloads).contains("VID00012T.MOV"));

        // A swipe to the photo, then delete it on the camera.
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
        Host.click(pager, R.id.btnDeleteThisPhoto);
        Intent toSure = Host.nextStarted();
        Activity sure = Host.start(toSure);
        Host.click(sure, R.id.btnSureToDelete);
        // The pager sends the delete to the camera only after the confirmation result is handed
        // back here.
        CameraHost.giveResult(pager, toSure, sure);
        // Back to the video before the camera answers: the photo's entry goes, the video's stays.
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(0);
        Host.waitUntil("the camera's delete answered", () -> ShadowToast.showedToast("Deleted: IMGP0001.JPG"), 5000);
        assertTrue(Host.camera.requests().toString(), Host.camera.requests().contains("IMGP0001.JPG?act=rm"));
        // The file is gone from DCIM, so the "?act=rm" request reached the camera.
        assertFalse(new File(DCIM, "IMGP0001.JPG").exists());
        // The adapter drops from two entries to one, the video's.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount());
        // The remaining entry still downloads as the standard-definition twin.
        Host.click(pager, R.id.btnDownloadThisPhoto);
        assertEquals("Downloading the standard-definition copy: VID00012T.MOV", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareIsRefusedWhileStillOnTheCameraWifi() throws IOException {
        CameraHost.jpeg(new File(StaticValues.sElralioRealPhotoDirPath, "IMGP0004.JPG"));
        CameraHost.joinWifi("ELRALIO-CAM-7F21");
        UILImagePagerActivity pager = CameraHost.openPager(CameraHost.album(), 0);
        Host.click(pager, R.id.btnShareThisPhoto);
        Intent toSwitch = Host.nextStarted();
        ActivityController<PleaseSwitchWifiActivity> please = CameraHost.open(toSwitch, PleaseSwitchWifiActivity.class);
        // In the settings the user stays on the camera's network and comes back.
        CameraHost.viaWifiSettings(please, R.id.btnIKnow, "ELRALIO-CAM-7F21", pager, toSwitch);
        assertEquals("The phone is still on the camera’s Wi-Fi; switch to a network with Internet access to share.",
                ShadowToast.getTextOfLatestToast());
        // No share activity is started after the refusal.
        assertEquals(null, Host.nextStarted());
    }

    /** The pager over the camera's files, opened on the first as the grid opens it in camera mode. */
    private static UILImagePagerActivity cameraPager(ThumbnailActivity album, String... names) {
        // Holds one slot more than there are names.
        String[] urls = new String[names.length + 1];
        for (int i = 0; i < names.length; i++) {
            // Each URL is the camera's resource URL followed by the name, so a query such as
            // "?act=thm" is kept as written.
            urls[i] = PropertiesUtils.CAMERA_GET_RESOURCE_URL.value() + names[i];
        }
        // The three extras set camera mode, the URL array and the start position 0.
        Intent intent = new Intent(album, UILImagePagerActivity.class)
                .putExtra("com.nostra13.example.universalimageloader.MODE", "Camera")
                .putExtra("com.nostra13.example.universalimageloader.IMAGES", urls)
                .putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", 0);
        UILImagePagerActivity pager = (UILImagePagerActivity) Host.start(intent);
        // A visible download button is checked as the sign that the pager opened in camera mode.
        assertEquals(View.VISIBLE, pager.findViewById(R.id.btnDownloadThisPhoto).getVisibility());
        return pager;
    }
}
