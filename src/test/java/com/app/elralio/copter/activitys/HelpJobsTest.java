/*
 * Drives the help screen under Robolectric from home's help button and checks what it starts: a
 * player whose WebView loads a fixed address, call and view intents for customer service and, in
 * the Chinese locale, a QR picture written to the media store. Each test gets its HelpActivity
 * through help(), which also pauses home, so that back() can later resume home the way the system
 * would. The started intents are taken one at a time from Host.nextStarted, so the checks must
 * come in the same order as the clicks.
 */
package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.utils.PropertiesUtils;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Help from home's help button: the novice videos and the customer service page. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobsTest extends Host.Fixture {
    @Test
    public void noviceVideoPlaysInTheWebViewAndTheLastItemBringsTheGuideBack() {
        HomePage2Activity home = Host.home();
        HelpActivity help = help(home);
        Host.click(help, R.id.rbNoviceArea);
        GridView videos = (GridView) help.findViewById(R.id.gvVideo);
        // The grid lays out its children after the click, so the test waits until every adapter
        // item has a child view; only then can getChildAt reach both the first and the last item
        // below.
        Host.waitUntil("the video list", () -> videos.getChildCount() == videos.getAdapter().getCount(), 10000);
        assertEquals("2.0 Intro", ((TextView) videos.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
        videos.performItemClick(videos.getChildAt(0), 0, 0);
        // The item click only records the intent; Host.start turns it into a running player so its
        // view tree can be inspected.
        VideoPlayActivity player = (VideoPlayActivity) Host.start(Host.nextStarted());
        // The player's container holds the WebView as its first child, and the shadow reports the
        // last URL loaded into it.
        WebView web = (WebView) ((ViewGroup) player.findViewById(R.id.xWalkView)).getChildAt(0);
        assertEquals("https://www.youtube.com/watch?v=vfg__C4B948", shadowOf(web).getLastLoadedUrl());

        // The grid's last item is not a video: tapping it finishes help instead of starting a
        // player.
        int last = videos.getAdapter().getCount() - 1;
        videos.performItemClick(videos.getChildAt(last), last, last);
        assertTrue("help closes", help.isFinishing());
        // Help finishing does not bring home back under Robolectric by itself, so back() resumes
        // it, and only after that is the guide overlay expected to be visible.
        back(home);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rlGuide1).getVisibility());
    }

    @Test
    public void customerServiceCallsAndOpensTheWebSiteAndSocialPages() {
        HelpActivity help = help(Host.home());
        Host.click(help, R.id.btn_callCustomerService);
        // Each Host.nextStarted call takes the next recorded intent, so every click here is
        // followed by the check of the intent it started.
        Intent call = Host.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(help.getString(R.string.customer_service_phone_number_text), call.getDataString());
        Host.click(help, R.id.btn_website);
        assertView(help.getString(R.string.elralio_website_url_text));
        Host.click(help, R.id.btn_socially);
        assertView(PropertiesUtils.ELRALIO_TWITTER_URL.value());
        Host.click(help, R.id.wechataccount);
        assertView(PropertiesUtils.ELRALIO_FACEBOOK_URL.value());
    }

    /**
     * The zh-rCN qualifier switches resources to simplified Chinese, which changes the social
     * button's target and makes officalAccunt bring up the QR dialog.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseSocialPageIsWeiboAndTheWeChatQrIsSavedToTheAlbum() throws IOException {
        HelpActivity help = help(Host.home());
        Host.click(help, R.id.btn_socially);
        assertView(PropertiesUtils.ELRALIO_WEIBO_URL.value());
        Host.click(help, R.id.officalAccunt);
        Dialog qr = Host.dialogWith(R.id.btnSaveToAlbum, 5000);
        qr.findViewById(R.id.btnSaveToAlbum).performClick();
        // Only the first four bytes are compared, the start of the PNG file signature, so any PNG
        // picture passes whatever its content.
        assertArrayEquals("a PNG picture in the album", PNG, Arrays.copyOf(album(help, "WechatQR"), PNG.length));
        assertEquals(help.getString(R.string.saved_to_album), ShadowToast.getTextOfLatestToast());
        assertTrue("the dialog closes", !qr.isShowing());
    }

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    /** The bytes of the album's picture of that name. */
    private static byte[] album(Activity activity, String name) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the id and display name columns are read: column 0 builds the content URI of the
        // picture, column 1 is matched against the name.
        try (Cursor c = resolver.query(images, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME},
                null, null, null)) {
            boolean found = false;
            while (!found && c.moveToNext()) {
                // A prefix match, so a display name such as WechatQR.png still matches WechatQR.
                found = c.getString(1).startsWith(name);
            }
            // The loop stops with the cursor on the matching row, so c.getLong(0) below reads that
            // row's id; if no row matched, this assertion fails first.
            assertTrue("the album has " + name, found);
            try (InputStream in = resolver.openInputStream(ContentUris.withAppendedId(images, c.getLong(0)))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the stream in 8192-byte chunks until read returns -1 at the end.
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        }
    }

    /**
     * Takes the next started intent and checks it is an ACTION_VIEW of exactly that URL; the
     * intent is consumed, so calls must follow the click order.
     */
    private static void assertView(String url) {
        Intent view = Host.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    /** Home's help button; home goes to the background as the help screen comes up. */
    private static HelpActivity help(HomePage2Activity home) {
        Host.click(home, R.id.btnHelp);
        HelpActivity help = Host.follow(HelpActivity.class, 10000);
        // Robolectric does not pause the screen underneath on its own, so home is paused here as
        // the system would; back() then resumes it.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        return help;
    }

    /** What the activity manager does when the screen on top of home has finished. */
    private static void back(Activity home) {
        Instrumentation i = ShadowInstrumentation.getInstrumentation();
        // Resuming home runs its onResume, and Host.idle then runs the work that left on the main
        // looper.
        i.callActivityOnResume(home);
        Host.idle();
    }

}
