/*
 * Drives the chat screens end to end under Robolectric in landscape. The app's user, Ann, works
 * the screens, while Bob and Carl are logged in on UserClass peers of their own, and every
 * listener call a peer gets is recorded in a list such as bobHeard. Each step acts through Host
 * (click, type, follow to the next activity) and then polls with Host.waitUntil until the network
 * and UI reach the expected state within a timeout. Fields such as home, chat, bobs, bob and
 * bobHeard come through ChatFixture, and the step helpers come from ChatSteps. Checks cover both
 * sides: what Ann's views show and what the peer heard.
 */
package com.app.elralio.copter.activitys.fragments.chat;

import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.MediaStoreStandIn;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.LoginActivity;
import com.app.elralio.copter.activitys.OtherUserZoneActivity;
import com.app.elralio.copter.activitys.RegisterActivity;
import com.app.elralio.copter.activitys.SearchFriendActivity;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.utils.CopterUtil;
import com.elralio.net.UserClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/**
 * The chat jobs from home's chat button on the web API and chat stand-ins: Ann on the app, Bob
 * (and Carl) logged in on UserClass instances of their own. Landscape (ChatLandFragment); the
 * portrait job turns the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChatJobsTest extends ChatFixture {
    /** The picture a friend's row shows as his icon, once loaded. */
    private static Bitmap portrait(View row) {
        // instanceof is false for a null drawable, so this returns null both with no icon and with
        // any non-bitmap drawable; the waits below read null as not loaded yet.
        Drawable icon = ((ImageView) row.findViewById(R.id.user_icon)).getDrawable();
        return icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
    }

    @Test
    public void friendListShowsOnlineStateAndIcons() throws Exception {
        String ann = newName("ann");
        // Bob's nick, place "Lakeside" and a 24x16 PNG are put on the web API before home starts,
        // so his row and page can show them.
        profile(bob.getId(), "Bob" + bob.getId(), picture(new File(Host.WORK, "b" + bob.getId() + ".png"), 0x3366CC));
        home = Host.home();
        // Ann registers from the chat login with the code the web API sent her, then logs in.
        Host.click(home, R.id.btn_chat);
        LoginActivity login = Host.follow(LoginActivity.class, 10000);
        Host.click(login, R.id.btn_register);
        RegisterActivity register = Host.follow(RegisterActivity.class, 10000);
        Host.type(register, R.id.et_username, ann);
        Host.click(register, R.id.btn_authcode);
        // The toast marks the answer to the code request; Host.web.lastCode(ann) below only has a
        // code to return after it.
        Host.waitUntil("the code", () -> showedToast(register.getString(R.string.user_validate_status_1)), 15000);
        Host.type(register, R.id.et_password, PW);
        Host.type(register, R.id.et_confirm_password, PW);
        Host.type(register, R.id.et_authcode, Host.web.lastCode(ann));
        Host.click(register, R.id.btn_register);
        // Registering opens a dialog, and its yellow button is what closes the register screen.
        Host.dialogWith(R.id.btn_yellow, 15000).findViewById(R.id.btn_yellow).performClick();
        Host.gone(register);
        // Logs in on the same LoginActivity that opened the register screen.
        login(login, ann);
        // Logged in now, the chat button leads to ChatActivity2 instead of the login screen.
        chat = chat(home);
        bobs = peer(bob, bobHeard);
        // Bob's request is accepted here, so the list below has Bob as a friend, not as a pending
        // request.
        befriend(chat, bobs, bobHeard);
        // Bob's row: online, with the nick and portrait his profile has on the web API.
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        // The portrait loads after the row appears, so the wait is on the bitmap itself.
        Host.waitUntil("Bob's portrait", () -> portrait(row(friends, bob.getId())) != null, 20000);
        // 24 is the width picture() draws, so this proves the row shows the uploaded picture
        // rather than a default one.
        assertEquals(24, portrait(row(friends, bob.getId())).getWidth());
        assertEquals("Bob" + bob.getId(), text(row(friends, bob.getId()), R.id.user_name));
        // offline() compares the mark's constant state with im_offline, so false means some other
        // mark is shown.
        assertFalse(offline(row(friends, bob.getId())));
        // His portrait opens his page, filled from his profile.
        row(friends, bob.getId()).findViewById(R.id.user_icon).performClick();
        OtherUserZoneActivity zone = Host.follow(OtherUserZoneActivity.class, 10000);
        // The page fills asynchronously; "Lakeside" is the place profile() sent.
        Host.waitUntil("Bob's page", () -> "Lakeside".equals(text(zone, R.id.oUDomicile)), 15000);
        assertEquals("Bob" + bob.getId(), text(zone, R.id.oUidDetail));
        bobs.logout();
        // The row may be rebuilt while the list refreshes, and row() returns null while it isn't
        // shown, so each poll checks for null before reading the mark.
        Host.waitUntil("Bob offline", () -> row(friends, bob.getId()) != null && offline(row(friends, bob.getId())), 30000);
    }

    @Test
    public void textMessagesAreKeptAndShowAgainAfterARestart() {
        // Opens Bob's conversation so that typed text goes to him.
        tap(annAndBob(), bob.getId());
        Host.type(chat, R.id.tv_content, "Hello Bob");
        Host.click(chat, R.id.btn_send);
        heard("Ann's message", bobHeard, "TextMessage[" + me());
        // The peer records arguments with Arrays.toString, so the message is the last argument and
        // ends the entry as ", Hello Bob]".
        assertTrue(bobHeard.stream().anyMatch(h -> h.startsWith("TextMessage[" + me()) && h.endsWith(", Hello Bob]")));
        bobs.SendTextMsg(me(), "Hi Ann");
        ListView conversation = (ListView) chat.findViewById(R.id.lv_chatDetail);
        // texts() joins the rows oldest first with a newline after each, so this string holds both
        // messages in order and nothing else.
        Host.waitUntil("Bob's answer", () -> texts(conversation).equals("Hello Bob\nHi Ann\n"), 20000);
        // Ann leaves the chat and the app; started again, home shows Bob's next message as unread.
        Host.click(chat, R.id.btn_back);
        Host.gone(chat);
        // Both screens must be finished so that the home started next is a fresh instance.
        Host.gone(home);
        HomePage2Activity again = Host.home();
        // Sent while no conversation is open, so the message can only surface as the unread banner
        // and badge.
        bobs.SendTextMsg(me(), "Still there?");
        Host.waitUntil("the unread banner", () -> again.findViewById(R.id.ll_newMessage).getVisibility() == View.VISIBLE, 20000);
        Host.click(again, R.id.ll_newMessage);
        ChatActivity2 chat2 = Host.follow(ChatActivity2.class, 10000);
        ListView friends = (ListView) chat2.findViewById(R.id.lv_friend_list);
        Host.waitUntil("Bob's badge", () -> row(friends, bob.getId()) != null
                && row(friends, bob.getId()).findViewById(R.id.badge_view).getVisibility() == View.VISIBLE, 20000);
        tap(friends, bob.getId());
        ListView kept = (ListView) chat2.findViewById(R.id.lv_chatDetail);
        // The first two messages must survive the restart in order, ahead of the new one.
        Host.waitUntil("the kept conversation", () -> texts(kept).equals("Hello Bob\nHi Ann\nStill there?\n"), 20000);
    }

    @Test
    public void picturesGoBothWays() throws Exception {
        tap(annAndBob(), bob.getId());
        // Ann picks a picture of her gallery; Bob gets it whole and her row loses its error mark.
        File mine = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/a" + me() + ".png"), 0xCC3333);
        MediaStoreStandIn.holds(mine);
        Host.click(chat, R.id.btn_pick_image);
        // Robolectric records the ACTION_PICK intent instead of starting a gallery; receiveResult
        // then hands the chat screen a MediaStore image URI, as a picker would.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // FileRevFinish reaches Bob's listener once the file has arrived.
        heard("Ann's picture", bobHeard, "FileRevFinish");
        // The received copy is found under CopterUtil's receive directory by the source file's
        // name and must match it byte for byte.
        assertArrayEquals(bytes(mine), bytes(new File(CopterUtil.newInstance().getRevFileDir(), mine.getName())));
        ListView conversation = (ListView) chat.findViewById(R.id.lv_chatDetail);
        // One row, and its error mark GONE, means the send finished without failing.
        Host.waitUntil("the sent picture", () -> conversation.getChildCount() == 1 && conversation.getChildAt(0)
                .findViewById(R.id.iv_send_message_error).getVisibility() == View.GONE, 20000);
        // Bob's picture comes into the open conversation.
        File his = picture(new File(Host.WORK, "b" + bob.getId() + ".png"), 0x33CC33);
        bobs.SendPicture(me(), his.getPath());
        // texts() writes "[picture]" for a row whose text view isn't visible, so two picture rows,
        // one from each side, give this string.
        Host.waitUntil("Bob's picture", () -> texts(conversation).equals("[picture]\n[picture]\n"), 20000);
        assertArrayEquals(bytes(his), bytes(new File(CopterUtil.newInstance().getRevFileDir(), his.getName())));
    }

    @Test
    public void searchAddAcceptRefuseAndDeleteFriends() throws Exception {
        // Bob needs a nick on the web API because the search below looks him up by nick.
        profile(bob.getId(), "Bob" + bob.getId(), picture(new File(Host.WORK, "b" + bob.getId() + ".png"), 0x3366CC));
        // Carl is only registered here; he becomes a peer next but never a friend.
        UserBean carl = register(newName("carl"));
        annAndBobOnline();
        UserClass carls = peer(carl, carlHeard);
        // Ann finds Bob by his nick and asks him; he says yes.
        Host.click(chat, R.id.btn_add_friend);
        SearchFriendActivity search = Host.follow(SearchFriendActivity.class, 10000);
        Host.type(search, R.id.et_search_name, "Bob" + bob.getId());
        Host.click(search, R.id.btn_search);
        ListView found = (ListView) search.findViewById(R.id.friend_list);
        // The search answers asynchronously, so the first result row is polled until it shows
        // Bob's nick.
        Host.waitUntil("Bob found", () -> found.getChildCount() > 0
                && ("Bob" + bob.getId()).equals(text(found.getChildAt(0), R.id.friend1_name)), 15000);
        found.getChildAt(0).findViewById(R.id.friend1_add).performClick();
        // The request names Ann's chat id as its first argument.
        heard("Ann's request", bobHeard, "RequestAddFriend[" + me());
        Host.click(search, R.id.btn_close);
        Host.gone(search);
        bobs.AddFriend(me());
        // add_friends_success_text is a format string, and Bob's nick fills it.
        String added = String.format(chat.getString(R.string.add_friends_success_text), "Bob" + bob.getId());
        Host.waitUntil("Bob's yes", () -> showedToast(added), 20000);
        // Carl asks Ann; she says no.
        carls.AddFriend(me());
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        // Carl's request shows as a row of its own whose verification field holds
        // verification_text.
        Host.waitUntil("Carl's request", () -> row(friends, carl.getId()) != null && chat.getString(
                R.string.verification_text).equals(text(row(friends, carl.getId()), R.id.tv_verification)), 20000);
        tap(friends, carl.getId());
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // In this dialog the positive button refuses, which Carl hears as RefuseAddFriend;
        // befriend() accepts with the negative one.
        heard("Ann's no", carlHeard, "RefuseAddFriend[" + me());
        Host.waitUntil("Carl refused", () -> row(friends, carl.getId()) != null
                && chat.getString(R.string.refuse_text).equals(text(row(friends, carl.getId()), R.id.tv_verification)), 20000);
        // Ann deletes Bob with a long press.
        View bobRow = row(friends, bob.getId());
        // The long-click listener is called directly, with the row's position taken from the list.
        friends.getOnItemLongClickListener().onItemLongClick(friends, bobRow, friends.getPositionForView(bobRow), 0);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        heard("the deletion", bobHeard, "FriendDel[" + me());
        // settled() requires the rows to match the adapter, so a stale row left over from before
        // the deletion can't make Bob look present or gone.
        Host.waitUntil("Bob gone", () -> showedToast(chat.getString(R.string.del_friend_success_text))
                && settled(friends) && row(friends, bob.getId()) == null, 20000);
    }

    @Test
    public void portraitScreensShowTheSameListAndConversation() {
        ListView friends = annAndBob();
        tap(friends, bob.getId());
        Host.type(chat, R.id.tv_content, "Hello Bob");
        Host.click(chat, R.id.btn_send);
        bobs.SendTextMsg(me(), "Hi Ann");
        ListView conversation = (ListView) chat.findViewById(R.id.lv_chatDetail);
        Host.waitUntil("the conversation", () -> texts(conversation).equals("Hello Bob\nHi Ann\n"), 20000);
        // This landscape count is compared with the portrait list below.
        int listed = friends.getAdapter().getCount();
        Host.click(chat, R.id.btn_back);
        Host.gone(chat);
        // The device turned upright: the list, then Bob's conversation on a screen of its own.
        RuntimeEnvironment.setQualifiers("+port");
        ChatActivity2 port = chat(home);
        ListView upright = (ListView) port.findViewById(R.id.lv_friend_list);
        tap(upright, bob.getId());
        // Both orientations must list the same number of entries.
        assertEquals(listed, upright.getAdapter().getCount());
        // send_content only exists once the portrait conversation views are up, so the wait checks
        // for it before reading the rows.
        Host.waitUntil("the same conversation", () -> port.findViewById(R.id.send_content) != null
                && texts((ListView) port.findViewById(R.id.lv_chatDetail)).equals("Hello Bob\nHi Ann\n"), 20000);
        // The header shows Bob's id here.
        assertEquals(bob.getId(), text(port, R.id.user_name));
        Host.type(port, R.id.send_content, "Now upright");
        Host.click(port, R.id.btn_send);
        // Matches the last argument of whatever call Bob heard, not only a TextMessage entry.
        Host.waitUntil("the upright message", () -> bobHeard.stream().anyMatch(h -> h.endsWith(", Now upright]")), 20000);
    }
}
