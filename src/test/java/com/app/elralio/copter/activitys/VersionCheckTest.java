/*
 * Exercises the app's version check against a release that the tests write as a properties file
 * plus a package file under Host.WORK's web folder. release() writes both and deletes any earlier
 * download, installed() gives the installed app a known signature before each test, and
 * noRelease() removes the release afterwards. Tests reach the check from home's launch or from
 * settings' about page, accept the offer in VersionUpdateActivity's dialog, and then check toasts,
 * the progress notification, the file downloaded under ConfigFile.CONFIG_SD_PATH and the install
 * intent Host records. The archive info given to the package manager decides whether a downloaded
 * package is accepted.
 */
package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.file.ConfigFile;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The app version check, from home's start and from settings' "check update". */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest extends Host.Fixture {
    /**
     * The version check reads this release description and downloads the package file it names.
     */
    private static final File RELEASE = new File(Host.WORK, "web/release.properties");
    private static final File APK = new File(Host.WORK, "web/copter-2.0.apk");
    /** The certificate the phone knows the installed app by. */
    private static final Signature CERT = new Signature(new byte[]{0x30, 0x01, 0x02, 0x03});

    @Before
    public void installed() {
        // The static isInitial flag outlives a single test in the same JVM, so it is reset to
        // false before each one.
        ReflectionHelpers.setStaticField(HomePage2Activity.class, "isInitial", false);
        Application app = RuntimeEnvironment.getApplication();
        // The installed package gets the CERT signature, which a downloaded archive's signature is
        // compared against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{CERT};
    }

    @After
    public void noRelease() {
        // Only RELEASE is removed; APK and the earlier download are replaced or deleted by the
        // next release() call.
        RELEASE.delete();
    }

    @Test
    public void settingsCheckSaysTheCurrentAppIsUpToDate() throws IOException {
        // Version code 1 is offered, which the installed app counts as current: a toast answers
        // and no install screen starts.
        release(1, "copter 1.0".getBytes(StandardCharsets.UTF_8));
        checkUpdateInSettings(Host.home());
        // Waits for any toast and then checks its text, so a different message fails on the text
        // rather than on a timeout.
        Host.waitUntil("the answer", () -> ShadowToast.getTextOfLatestToast() != null, 15000);
        assertEquals("The app is up to date.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.nextStarted());
    }

    @Test
    public void homeOffersTheNewReleaseDownloadsChecksAndInstallsIt() throws IOException {
        byte[] apk = "copter 2.0 package".getBytes(StandardCharsets.UTF_8);
        release(2, apk);
        // What the phone reads from the downloaded archive: this app, signed as the installed one.
        PackageInfo archive = new PackageInfo();
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.signatures = new Signature[]{CERT};
        // The archive info is keyed by the download's absolute path, so it is registered before
        // the download lands there.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(downloaded().getAbsolutePath(), archive);
        Host.home();
        Host.launch();
        // This check starts from home's launch, so the wait for the update screen is long.
        Host.follow(VersionUpdateActivity.class, 60000);
        Dialog offer = Host.dialogWith(R.id.tvClose, 15000);
        String content = ((TextView) offer.findViewById(R.id.tvContent)).getText().toString();
        // The blank literal of VersionUpdateActivity's replace("", link) puts the link between every character.
        assertTrue(content, content.replace("www.vendor.example", "").contains("Latest version: 2.0"));
        // Accepting the offer starts the download, which posts a progress notification with id 0
        // and shows a progress dialog.
        offer.findViewById(R.id.tvEnter).performClick();
        ShadowNotificationManager notices = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals("Downloading the update…", String.valueOf(notices.getNotification(0).tickerText));
        ProgressBar progress = (ProgressBar) Host.dialogWith(R.id.pbDownload, 5000).findViewById(R.id.pbDownload);

        // Polls for the install intent, which comes only once the download has finished and its
        // signature matched.
        Intent install = waitForStarted(15000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloaded().getAbsolutePath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
        assertEquals(100, progress.getProgress());
        assertEquals("the progress notice is gone", 0, notices.size());
    }

    @Test
    public void anUnsignedBuildOfTheAppIsRefusedAndDeleted() throws IOException {
        // A real archive of this app (aapt's package of its manifest and resources), not signed.
        release(2, Files.readAllBytes(Paths.get("target/resources.ap_")));
        // No archive info is registered for this download, so the package's own unsigned contents
        // are read; with no signature matching CERT, the download is refused and deleted.
        checkUpdateInSettings(Host.home());
        Host.follow(VersionUpdateActivity.class, 15000);
        Host.dialogWith(R.id.tvClose, 15000).findViewById(R.id.tvEnter).performClick();
        Host.waitUntil("the refusal", () -> ShadowToast.showedToast("Download failed."), 15000);
        assertFalse("the download is deleted", downloaded().exists());
        assertNull("nothing to install", Host.nextStarted());
    }

    @Test
    public void aFailedDownloadTakesTheNoticeAwayAndSaysSo() throws IOException {
        release(2, "copter 2.0 package".getBytes(StandardCharsets.UTF_8));
        // Deleting the package that release() just wrote leaves nothing to download, so the
        // download fails; the progress notification must still be removed.
        APK.delete();
        checkUpdateInSettings(Host.home());
        Host.follow(VersionUpdateActivity.class, 15000);
        Host.dialogWith(R.id.tvClose, 15000).findViewById(R.id.tvEnter).performClick();
        Host.waitUntil("the failure", () -> ShadowToast.showedToast("Download failed."), 15000);
        assertEquals("no progress notice left", 0, shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertNull("nothing to install", Host.nextStarted());
    }

    /** Home's settings, "about", "check update". */
    private static void checkUpdateInSettings(HomePage2Activity home) {
        Host.click(home, R.id.btn_setting);
        SettingActivity settings = Host.follow(SettingActivity.class, 10000);
        Host.click(settings, R.id.btn_about);
        // The check-update button only exists once the about page is shown, so the click waits for
        // it.
        Host.waitUntil("the about page", () -> settings.findViewById(R.id.btn_check_update) != null, 5000);
        Host.click(settings, R.id.btn_check_update);
    }

    /** The web API's release: its version code and package file. */
    private static void release(int versionCode, byte[] apk) throws IOException {
        Files.write(APK.toPath(), apk);
        // versionCode is the number compared with the installed app's, and version is made from
        // it: 2 gives 2.0, which the offer shows as Latest version: 2.0.
        String props = "type=android_ghost1\nversionCode=" + versionCode + "\nversion=" + versionCode + ".0\napk=" + APK.getName()
                + "\nforced=0\nupdate=2016-05-01\ncontent=Steadier hover.\n";
        Files.write(RELEASE.toPath(), props.getBytes(StandardCharsets.UTF_8));
        // Deletes any download from an earlier test, so an old file cannot pass this test's
        // download assertions.
        downloaded().delete();
    }

    private static File downloaded() {
        // The download's path: ConfigFile.CONFIG_SD_PATH with the file name from
        // PropertiesUtils.APK_NAME.
        return new File(ConfigFile.CONFIG_SD_PATH, PropertiesUtils.APK_NAME.value());
    }

    private static Intent waitForStarted(long millis) {
        // The one-element array lets the lambda keep the intent it took, since a lambda can
        // capture only effectively final locals; each poll consumes at most one recorded intent.
        Intent[] started = new Intent[1];
        Host.waitUntil("an activity started", () -> (started[0] = Host.nextStarted()) != null, millis);
        return started[0];
    }
}
