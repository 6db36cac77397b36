package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.MediaStoreStandIn;
import com.app.elralio.copter.R;
import com.app.elralio.copter.utils.AuthCodeUtil;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PropertiesUtils;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

/**
 * What each account test starts from, the account steps of a user on the app's screens, and the
 * world around the phone.
 */
abstract class AccountSteps extends Host.Fixture {
    /**
     * Counts across every test in the JVM; together with the time it keeps names apart from users
     * made by earlier runs.
     */
    private static int names;
    /**
     * Index into the application's shown toasts of the first toast not yet matched.
     */
    private static int toastsSeen;
    private static Dialog lastPrompt;

    /**
     * Of an earlier test's process, neither the chat connection nor the event bus and workers
     * (Host.newProcess) are left.
     */
    @Before
    @Override
    public void newProcess() {
        CopterUtil.newInstance().clearElralioNet();
        Host.newProcess();
        // Each test's application starts with no shown toasts, so the index goes back to 0.
        toastsSeen = 0;
        lastPrompt = null;
    }

    static String name(String what) {
        return what + (++names) + "." + System.nanoTime() % 100000 + "@copter.example";
    }

    static LoginActivity loginScreen() {
        Host.click(Host.launchToHome(), R.id.btn_chat);
        // With nobody logged in, the chat button leads to the login screen.
        return Host.follow(LoginActivity.class, 5000);
    }

    /** A new user registered on the login screen with the password secret1; returns the name. */
    static String registered(LoginActivity login, String what) {
        String name = name(what);
        register(login, name, "secret1");
        return name;
    }

    static void register(LoginActivity login, String name, String password) {
        Host.click(login, R.id.btn_register);
        RegisterActivity reg = Host.follow(RegisterActivity.class, 5000);
        Host.type(reg, R.id.et_username, name);
        Host.click(reg, R.id.btn_authcode);
        // The code exists only after this toast, so lastCode is read after it.
        waitToast(R.string.user_validate_status_1);
        Host.type(reg, R.id.et_password, password);
        Host.type(reg, R.id.et_confirm_password, password);
        Host.type(reg, R.id.et_authcode, Host.web.lastCode(name));
        Host.click(reg, R.id.btn_register);
        // The yellow button on the success prompt closes the register screen.
        prompt(R.string.reg_success).findViewById(R.id.btn_yellow).performClick();
        assertTrue(reg.isFinishing());
    }

    static void login(LoginActivity login, String name, String password) {
        Host.type(login, R.id.et_username, name);
        Host.type(login, R.id.et_password, password);
        Host.click(login, R.id.btn_login);
        waitToast(R.string.login_userlogin_success);
        assertTrue(login.isFinishing());
        // Android destroys the finished screen, which leaves the bus; Host does not. (A second
        // login screen on the bus would start a second chat login on the same connection.)
        EventBus.getDefault().unregister(login);
    }

    /** The login screen's "forgot password": the find password screen. */
    static FindPasswordActivity findPassword(LoginActivity login) {
        Host.click(login, R.id.btn_forget_pw);
        return Host.follow(FindPasswordActivity.class, 5000);
    }

    /** Home, then the chat button of a logged-in user. */
    static ChatActivity2 chat() {
        Host.click(Host.launchToHome(), R.id.btn_chat);
        return Host.follow(ChatActivity2.class, 5000);
    }

    static ProfileActivity profile(ChatActivity2 chat) {
        Host.click(chat, R.id.btnProfile);
        ProfileActivity profile = Host.follow(ProfileActivity.class, 5000);
        // The login time appears once the profile has come from the server.
        Host.waitUntil("the profile", () -> !"".equals(text(profile, R.id.tvLoginTime)), 10000);
        return profile;
    }

    /** Opens the edit dialog and fills it in; tvDone is left to the caller. */
    static Dialog editProfile(ProfileActivity profile, String nick, String location, boolean female) {
        Host.click(profile, R.id.tvNick);
        Dialog edit = Host.dialogWith(R.id.etNick, 5000);
        ((TextView) edit.findViewById(R.id.etNick)).setText(nick);
        ((TextView) edit.findViewById(R.id.etDomicile)).setText(location);
        ((RadioGroup) edit.findViewById(R.id.rgSex)).check(female ? R.id.rbFemale : R.id.rbMale);
        return edit;
    }

    /** The app's prompt dialog with the title, a new one since the last. */
    static Dialog prompt(int title) {
        String expected = RuntimeEnvironment.getApplication().getString(title);
        Dialog last = lastPrompt;
        // The dialog must differ from the last prompt, so the same title twice needs a second
        // dialog.
        Host.waitUntil("the prompt '" + expected + "'", () -> Host.dialog() != null && Host.dialog() != last
                && expected.equals(text(Host.dialog(), R.id.tv_title)), 10000);
        return lastPrompt = Host.dialog();
    }

    /** Waits for a toast with the text, a new one since the last awaited. */
    static void waitToast(int text) {
        String expected = RuntimeEnvironment.getApplication().getString(text);
        // Other toasts (the copter's, a timer's) may come after it: any toast since the last one seen.
        Host.waitUntil("the toast '" + expected + "'", () -> {
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // The search starts at the first unmatched toast. A match skips the toasts before it,
            // so each one is consumed once.
            for (int i = toastsSeen; i < shown.size(); i++) {
                // The text is read from the toast's shadow field.
                if (expected.equals(ReflectionHelpers.getField(Shadow.extract(shown.get(i)), "text"))) {
                    toastsSeen = i + 1;
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    /** The text of the view in the activity or dialog, or null when there is no such view. */
    static String text(Object where, int id) {
        // Anything other than a Dialog or an Activity, or a view that is not a TextView, fails
        // with a ClassCastException.
        TextView v = (TextView) (where instanceof Dialog ? ((Dialog) where).findViewById(id) : ((Activity) where).findViewById(id));
        return v == null ? null : v.getText().toString();
    }

    /** The chat id of the user logged in. */
    static String userId() {
        return CopterUtil.newInstance().getElralioNet().getMyID();
    }

    // ---------------------------------------------------------------- the world around the phone

    /** What a user's phone sends after a flight (GhostBaseActivity.updateCopterData). */
    static void flight(String id, int distance, int seconds, int height) throws Exception {
        // Posted straight to the web server, without the app.
        HttpURLConnection c = (HttpURLConnection) new URL(PropertiesUtils.SET_FLIGHT_TOTAL_URL.value()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The three numbers go as decimal strings, joined by authCode, then URL-encoded; the
            // id follows as it is.
            out.write(("params=" + URLEncoder.encode(AuthCodeUtil.authCode("" + distance, "" + seconds, "" + height), "UTF-8")
                    + "&id=" + id).getBytes("UTF-8"));
        }
        // Only a 200 counts as stored.
        assertEquals(200, c.getResponseCode());
    }

    /** A photo in the gallery, and the phone's media store that tells its path. */
    static File galleryPicture() throws Exception {
        // Where a camera photo lies on external storage.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg");
        picture.getParentFile().mkdirs();
        // 640x480 is not square, so a square portrait shows the crop ran.
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.BLUE);
        g.fillOval(200, 120, 240, 240);
        g.dispose();
        ImageIO.write(image, "jpg", picture);
        // Registered after the file exists, so the path the media store tells is a real file.
        MediaStoreStandIn.holds(picture);
        return picture;
    }
}
