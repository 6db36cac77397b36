package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.utils.CopterUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The account: register, login, find password, profile, another user's page. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AccountSteps {
    @Test
    public void registerWithAValidationCode() {
        // The password set here is not used again in this test; the other tests register their own
        // accounts.
        register(loginScreen(), name("reg"), "secret1");
    }

    @Test
    public void loginThenAutoLoginOnTheNextStart() {
        LoginActivity login = loginScreen();
        String name = registered(login, "login");
        // After this login, the whole preferences map is turned into one string and searched, so
        // the password found in any key or value would fail the check.
        login(login, name, "secret1");
        // Only the id and its token are kept, never the typed password.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("copter_preference", 0)
                .getAll().toString().contains("secret1"));

        // The next start: a new process, whose App logs in by itself.
        CopterUtil.newInstance().clearElralioNet();
        ((App) RuntimeEnvironment.getApplication()).onCreate();
        // The saved id and token are all that this start has; nothing is typed on this path.
        HomePage2Activity home = Host.launchToHome();
        Host.waitUntil("the auto-login", () -> CopterUtil.newInstance().getElralioNet().isLogin(), 15000);
        // The chat button is only checked by the intent it starts; the chat screen itself is not
        // started.
        Host.click(home, R.id.btn_chat);
        assertEquals(ChatActivity2.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theTypedAccountLogsInWhileTheSavedOneIsStillLoggingIn() {
        LoginActivity login = loginScreen();
        String first = registered(login, "first");
        String second = registered(login, "second");
        login(login, first, "secret1");
        // This is kept to show, at the end, that the account that won is the typed one.
        String firstId = userId();

        // The chat link is cut and its auto-login has not got through yet: the user backs out of
        // its "logging in" dialog and logs in with another account.
        CopterUtil.newInstance().clearElralioNet();
        // A fresh login screen while no link is up: the showing dialog is the one the saved
        // account's login opened, and cancel closes it as back would.
        login = loginScreen();
        Host.dialog().cancel();
        login(login, second, "secret1");
        assertNotEquals(firstId, userId());
    }

    @Test
    public void findPasswordThenLoginWithTheNewOne() {
        LoginActivity login = loginScreen();
        String name = registered(login, "find");
        FindPasswordActivity find = findPassword(login);
        Host.type(find, R.id.et_username, name);
        Host.click(find, R.id.btn_authcode);
        waitToast(R.string.user_validate_status_1);
        Host.type(find, R.id.et_password, "secret2");
        Host.type(find, R.id.et_confirm_password, "secret2");
        Host.type(find, R.id.et_authcode, Host.web.lastCode(name));
        Host.click(find, R.id.btn_find_pw);
        // Confirming the success prompt closes the screen, and the new password then logs in.
        prompt(R.string.find_pw_page_change_pw_success_title).findViewById(R.id.btn_yellow).performClick();
        assertTrue(find.isFinishing());
        login(login, name, "secret2");
    }

    @Test
    @Config(qualifiers = "land")
    public void profileEditWithACroppedPortraitThenLogout() throws Exception {
        LoginActivity login = loginScreen();
        String name = registered(login, "profile");
        login(login, name, "secret1");
        ChatActivity2 chat = chat();
        ProfileActivity profile = profile(chat);
        File picture = galleryPicture();
        Dialog edit = editProfile(profile, "Pilot", "Harbour", true);
        // The portrait: the gallery's picture, cropped.
        edit.findViewById(R.id.ivEditPortrait).performClick();
        Host.dialogWith(R.id.ibPicture, 5000).findViewById(R.id.ibPicture).performClick();
        // The profile screen's pick request; the result handed back names gallery item 1.
        Intent pick = Host.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        Intent crop = Host.nextStarted();
        // The picked item must resolve to the picture file that the test put in place, and that
        // path goes to the crop screen.
        assertEquals(picture.getAbsolutePath(), crop.getStringExtra("image"));
        Activity cut = Host.start(crop);
        Host.click(cut, R.id.ibFinish);
        // The crop screen's result is handed back to the profile screen as the system would on
        // return.
        shadowOf(profile).receiveResult(crop, shadowOf(cut).getResultCode(), shadowOf(cut).getResultIntent());
        edit.findViewById(R.id.tvDone).performClick();
        waitToast(R.string.modifySuccess);
        assertEquals("Pilot", text(profile, R.id.idDetail));

        // Read back from the server on a new profile screen.
        ProfileActivity again = profile(chat);
        Host.waitUntil("the saved nick", () -> "Pilot".equals(text(again, R.id.idDetail)), 10000);
        assertEquals("Harbour", text(again, R.id.tvDomicile));
        assertEquals(again.getString(R.string.account, name), text(again, R.id.tvUserID));
        // The gender chosen in the edit dialog shows as the female icon.
        assertEquals(R.mipmap.icon_gender_female, shadowOf(((ImageView) again.findViewById(R.id.iconGender)).getDrawable()).getCreatedFromResId());
        File[] portraits = new File(Host.WORK, "web/portrait").listFiles((d, f) -> f.startsWith(userId() + "_"));
        assertEquals(1, portraits.length);
        BufferedImage square = ImageIO.read(portraits[0]);
        assertTrue("the cropped square", square.getWidth() > 0 && square.getWidth() == square.getHeight());

        Host.click(again, R.id.btnLogout);
        LoginActivity out = Host.follow(LoginActivity.class, 5000);
        assertFalse(CopterUtil.newInstance().getElralioNet().isLogin());
        // The name is filled in, and no "logging in" dialog waits for a login that nothing sends.
        assertEquals(name, text(out, R.id.et_username));
        // A null here means no dialog is still showing after logout.
        assertNull(Host.dialog());
    }

    @Test
    @Config(qualifiers = "land")
    public void anotherUsersPageShowsTheirProfileAndFlightTotals() throws Exception {
        LoginActivity login = loginScreen();
        String me = registered(login, "me");
        String other = registered(login, "other");
        // The other user fills in a profile and flies a hop (the values travel joined, with blank
        // separators: only single digits split one way on the server).
        login(login, other, "secret1");
        ProfileActivity profile = profile(chat());
        editProfile(profile, "Flyer", "Hilltop", true).findViewById(R.id.tvDone).performClick();
        waitToast(R.string.modifySuccess);
        // This records the other user's hop of 8, 9 and 7 on the server under their id.
        flight(userId(), 8, 9, 7);
        Host.click(profile, R.id.btnLogout);
        // Logout returns to the login screen, which is then used for the first user.
        login = Host.follow(LoginActivity.class, 5000);
        login(login, me, "secret1");

        Host.click(chat(), R.id.btn_add_friend);
        SearchFriendActivity search = Host.follow(SearchFriendActivity.class, 5000);
        Host.type(search, R.id.et_search_name, other);
        Host.click(search, R.id.btn_search);
        // The first result row shows the nick set above, not the login name searched for.
        Host.waitUntil("the search result", () -> "Flyer".equals(text(search, R.id.friend1_name)), 10000);
        Host.click(search, R.id.friend1_icon);
        OtherUserZoneActivity zone = Host.follow(OtherUserZoneActivity.class, 5000);
        Host.waitUntil("the profile", () -> "Hilltop".equals(text(zone, R.id.oUDomicile)), 10000);
        assertEquals("Flyer", text(zone, R.id.oUidDetail));
        assertEquals(R.mipmap.icon_gender_female, shadowOf(((ImageView) zone.findViewById(R.id.oUGender)).getDrawable()).getCreatedFromResId());
        // The screen's templates hold "--" where a figure goes. The wait is on the distance; time
        // and height are then read at once.
        Host.waitUntil("the totals", () -> zone.getString(R.string.home_page_1_text).replace("--", "0.01")
                .equals(text(zone, R.id.oUtotalDistance)), 10000);
        assertEquals(zone.getString(R.string.home_page_2_text).replace("--", "0.15"), text(zone, R.id.oUtotalTime));
        assertEquals(zone.getString(R.string.home_page_3_text).replace("--", "7"), text(zone, R.id.oUtotalHeight));
    }
}
