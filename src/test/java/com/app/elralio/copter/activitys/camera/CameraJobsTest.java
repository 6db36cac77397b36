/*
 * Robolectric tests that drive the album grid (ThumbnailActivity) and the activities it starts
 * through clicks, checking toasts, started intents, files on disk and the requests recorded by
 * Host.camera. Each test empties DCIM and the app's photo folder first, so counts such as one grid
 * item or one file left are exact. A test chains helpers: album() opens the grid, openPager opens
 * the pager on an item, Host.nextStarted and Host.start follow each started intent, and giveResult
 * hands a child activity's result back to its caller. The Wi-Fi joined before the album opens
 * decides which path the camera and share buttons take.
 */
package com.app.elralio.copter.activitys.camera;

import static com.app.elralio.copter.activitys.camera.CameraHost.DCIM;
import static com.app.elralio.copter.activitys.camera.CameraHost.album;
import static com.app.elralio.copter.activitys.camera.CameraHost.clear;
import static com.app.elralio.copter.activitys.camera.CameraHost.giveResult;
import static com.app.elralio.copter.activitys.camera.CameraHost.grid;
import static com.app.elralio.copter.activitys.camera.CameraHost.joinWifi;
import static com.app.elralio.copter.activitys.camera.CameraHost.jpeg;
import static com.app.elralio.copter.activitys.camera.CameraHost.open;
import static com.app.elralio.copter.activitys.camera.CameraHost.openPager;
import static com.app.elralio.copter.activitys.camera.CameraHost.tap;
import static com.app.elralio.copter.activitys.camera.CameraHost.viaWifiSettings;
import static com.app.elralio.copter.activitys.camera.CameraHost.waitForListRequest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.camera.activitys.PleaseSwitchWifiActivity;
import com.app.elralio.copter.activitys.camera.activitys.PreViewOnePicActivity;
import com.app.elralio.copter.activitys.camera.activitys.StepsActivity;
import com.app.elralio.copter.activitys.camera.activitys.ThumbnailActivity;
import com.app.elralio.copter.activitys.camera.activitys.UILImagePagerActivity;
import com.app.elralio.copter.activitys.camera.activitys.VideoPlayActivity;
import com.app.elralio.copter.activitys.camera.value.StaticValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

/** The Wi-Fi camera jobs, from home's camera button, on the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest extends Host.Fixture {
    /**
     * Runs before every test, since files left by one test would change the grid counts and folder
     * listings asserted by the next.
     */
    @Before
    public void emptyFolders() {
        clear(DCIM);
        clear(new File(StaticValues.sElralioRealPhotoDirPath));
    }

    @Test
    public void notOnTheCameraWifiTheStepsOpenTheWifiSettings() {
        joinWifi("HomeNet");
        ThumbnailActivity album = album();
        // Taken before the click as the baseline handed to waitForListRequest, so only requests
        // made after this point can satisfy the wait; requests with an empty path are the ones
        // counted.
        int lists = Collections.frequency(Host.camera.requests(), "");
        Host.click(album, R.id.btCamera);
        // Off the camera's network, the camera button starts StepsActivity instead of connecting
        // at once.
        Intent toSteps = Host.nextStarted();
        assertEquals(StepsActivity.class.getName(), toSteps.getComponent().getClassName());
        ActivityController<StepsActivity> steps = open(toSteps, StepsActivity.class);
        Host.click(steps.get(), R.id.btNextStep);
        String shown = Host.screen(steps.get());
        assertTrue(shown, shown.contains("Connect to the camera’s Wi-Fi"));
        assertTrue(shown, shown.contains("Open Wi-Fi settings"));
        // In the settings the user joins the camera's network, then comes back.
        viaWifiSettings(steps, R.id.btNextStep, "ELRALIO-CAM-7F21", album, toSteps);
        // After the user returns from the settings on the camera's network, StepsActivity ends
        // with HAD_SWITCH_WIFI, and the album then shows the connecting toast and asks for the
        // list.
        assertEquals(StaticValues.HAD_SWITCH_WIFI, shadowOf(steps.get()).getResultCode());
        assertEquals("Connecting to the camera…", ShadowToast.getTextOfLatestToast());
        waitForListRequest(lists);
    }

    @Test
    public void cameraFileListStopsInCameraUtil() throws IOException {
        // Files written into DCIM are what the camera holds for this test: one photo and two short
        // videos.
        jpeg(new File(DCIM, "IMGP0001.JPG"));
        Files.write(new File(DCIM, "VID00011.MOV").toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        Files.write(new File(DCIM, "VID00012T.MOV").toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
        // Already on the camera's network, so the camera button connects directly, with no steps
        // page as in the test above.
        joinWifi("ELRALIO-CAM-7F21");
        ThumbnailActivity album = album();
        int lists = Collections.frequency(Host.camera.requests(), "");
        Host.click(album, R.id.btCamera);
        assertEquals("Connecting to the camera…", ShadowToast.getTextOfLatestToast());
        waitForListRequest(lists);
        // Gives the camera's answer time to be handled before the tip's visibility is read.
        Host.pause(1500);
        // The camera answered {"files":[...]} and the app did not take it for a failed connection.
        assertEquals(View.INVISIBLE, album.findViewById(R.id.tvFailConnectTip).getVisibility());
        // Diagnostic output only: none of these values is asserted, so they can change without
        // failing the test.
        System.out.println(Host.screen(album) + "\n  grid items: " + grid(album).getCount()
                + "\n  camera requests: " + Host.camera.requests() + "\n  latest toast: " + ShadowToast.getTextOfLatestToast());
        // Here the job stops: CameraUtil.getNumFromFileName (blank indexOf literals) throws
        // NumberFormatException on "IMGP0001.JPG", which CameraResultCallBack.onSuccess catches and
        // prints, so ThumbnailActivity never gets the list: no thumbnails, no selection, no download,
        // and no pager over the camera's files.
    }

    @Test
    public void pagerOverTheAlbumDeletesOneFile() throws IOException {
        // One picture in the photo folder gives exactly one grid item, at position 0 for
        // openPager.
        jpeg(new File(StaticValues.sElralioRealPhotoDirPath, "IMGP0001.JPG"));
        ThumbnailActivity album = album();
        assertEquals(1, grid(album).getCount());
        UILImagePagerActivity pager = openPager(album, 0);
        Host.click(pager, R.id.btnDeleteThisPhoto);
        // Deleting goes through a confirmation activity; the pager only deletes after giveResult
        // hands it that activity's result, as the toast and the missing file then show.
        Intent toSure = Host.nextStarted();
        Activity sure = Host.start(toSure);
        Host.click(sure, R.id.btnSureToDelete);
        giveResult(pager, toSure, sure);
        assertEquals("Deleted: IMGP0001.JPG", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(StaticValues.sElralioRealPhotoDirPath, "IMGP0001.JPG").exists());
    }

    @Test
    public void localAlbumDeletesSelectedAndPreviewsOnePicture() throws IOException {
        jpeg(new File(StaticValues.sElralioRealPhotoDirPath, "IMGP0001.JPG"));
        jpeg(new File(StaticValues.sElralioRealPhotoDirPath, "IMGP0002.JPG"));
        ThumbnailActivity album = album();
        assertEquals(2, grid(album).getCount());
        // After btMore, tapping item 0 and pressing btDelete removes one file: the toast says 1
        // and both grid and folder drop from 2 to 1.
        Host.click(album, R.id.btMore);
        tap(grid(album), 0);
        Host.click(album, R.id.btDelete);
        assertEquals("1 files deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, grid(album).getCount());
        assertEquals(1, new File(StaticValues.sElralioRealPhotoDirPath).list().length);
        // Which of the two files remains is not fixed, so its name is read back from the folder.
        String left = new File(StaticValues.sElralioRealPhotoDirPath).list()[0];

        // photoPath here is the bare file name returned by list(), with type "real".
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), PreViewOnePicActivity.class)
                .putExtra("type", "real").putExtra("photoPath", left);
        Activity one = Host.start(preview);
        ImageView photo = one.findViewById(R.id.ivPreviewingPhoto);
        // The picture loads asynchronously, so this polls up to 5 s for a BitmapDrawable before
        // checking its width of 32 pixels.
        Host.waitUntil("the picture shown", () -> photo.getDrawable() instanceof BitmapDrawable, 5000);
        assertEquals(32, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void sharePictureAfterLeavingTheCameraWifi() throws IOException {
        File picture = new File(StaticValues.sElralioRealPhotoDirPath, "IMGP0003.JPG");
        jpeg(picture);
        // On the camera's network, the share button first starts PleaseSwitchWifiActivity.
        joinWifi("ELRALIO-CAM-7F21");
        UILImagePagerActivity pager = openPager(album(), 0);
        Host.click(pager, R.id.btnShareThisPhoto);
        Intent toSwitch = Host.nextStarted();
        ActivityController<PleaseSwitchWifiActivity> please = open(toSwitch, PleaseSwitchWifiActivity.class);
        // The user switches to HomeNet in the settings and returns; the pager then starts the
        // share activity with the picture's full path.
        viaWifiSettings(please, R.id.btnIKnow, "HomeNet", pager, toSwitch);
        Intent toShare = Host.nextStarted();
        assertEquals(picture.getPath(), toShare.getStringExtra("photoPath"));
        Activity share = Host.start(toShare);
        // Off the camera's network the share activity must start nothing else; the message names
        // what a started intent would mean.
        assertEquals("a Wi-Fi picker while off the camera's Wi-Fi", null, Host.nextStarted());
        // The first share entry is the one expected to post to Weibo, as the asserted platform
        // name shows.
        tap(share.findViewById(R.id.share_gridView), 0);
        Host.waitUntil("the share reported", () -> ShadowToast.showedToast("Shared on Weibo."), 5000);
        // The last entry in ShareSDK.SHARED is the share just made, checked for platform and
        // picture path.
        ShareSDK.Shared last = ShareSDK.SHARED.get(ShareSDK.SHARED.size() - 1);
        assertEquals(SinaWeibo.NAME, last.platform);
        assertEquals(picture.getPath(), last.imagePath);
    }

    @Test
    public void videoOfTheAlbumPlaysItsStandardDefinitionFile() throws IOException {
        // VID00012T.MOV is the standard-definition twin of the camera's VID00011.MOV, the name
        // under which DownloadService saves it.
        Files.write(new File(StaticValues.sElralioRealPhotoDirPath, "VID00012T.MOV").toPath(), new byte[]{0, 0, 0, 8});
        // The only file in the album is the video, so it is at position 0.
        UILImagePagerActivity pager = openPager(album(), 0);
        View play = pager.findViewById(R.id.btVideoPlay);
        assertNotNull(play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent toPlay = Host.nextStarted();
        assertEquals(VideoPlayActivity.class.getName(), toPlay.getComponent().getClassName());
        // The player gets the file's path under the photo folder, checked by its ending.
        assertTrue(toPlay.getStringExtra("imageUrl"), toPlay.getStringExtra("imageUrl").endsWith("/MyPhoto/VID00012T.MOV"));
        Activity video = Host.start(toPlay);
        // The player is still open after start, so it took the file.
        assertFalse(video.isFinishing());
    }
}
