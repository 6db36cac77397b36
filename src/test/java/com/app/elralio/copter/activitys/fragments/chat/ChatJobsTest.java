package com.app.elralio.copter.activitys.fragments.chat;

import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.PW;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.befriend;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.bytes;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.chat;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.gone;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.heard;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.home;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.login;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.newName;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.picture;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.register;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.row;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.tap;
import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.LoginActivity;
import com.app.elralio.copter.activitys.OtherUserZoneActivity;
import com.app.elralio.copter.activitys.ProfileActivity;
import com.app.elralio.copter.activitys.RegisterActivity;
import com.app.elralio.copter.activitys.SearchFriendActivity;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.utils.CopterUtil;
import com.elralio.net.UserClass;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chat jobs from home's chat button, on the web API and chat stand-ins, with Bob (and Carl)
 * logged in on UserClass instances of their own. Landscape, as the chat screen shows on the copter's
 * tablet; the last job turns the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChatJobsTest {
    private final List<String> bobHeard = Collections.synchronizedList(new ArrayList<>());
    private final List<String> carlHeard = Collections.synchronizedList(new ArrayList<>());
    private final List<UserClass> peers = new ArrayList<>();

    @BeforeClass
    public static void standIns() throws Exception {
        Host.startStandIns();
    }

    @Before
    public void newProcess() throws Exception {
        // Host never destroys the activities of earlier tests, so they would stay on the app's bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        CopterUtil.newInstance().clearElralioNet();
    }

    @After
    public void logout() {
        for (UserClass peer : peers) {
            peer.logout();
        }
        CopterUtil.newInstance().clearElralioNet();
    }

    private UserClass peer(UserBean user, List<String> heard) {
        UserClass peer = ChatSteps.peer(user, heard);
        peers.add(peer);
        return peer;
    }

    private static String me() {
        return CopterUtil.newInstance().getElralioNet().getMyID();
    }

    private static boolean offline(View row) {
        // Only an offline friend's row gets a drawable on iv_user_online (im_offline).
        return ((ImageView) row.findViewById(R.id.iv_user_online)).getDrawable() != null;
    }

    @Test
    public void friendListShowsOnlineStateAndIcons() throws Exception {
        String ann = newName("ann");
        UserBean bob = register(newName("bob"));
        ChatSteps.profile(bob.getId(), "Bob" + bob.getId(), picture(new File(Host.WORK, "b" + bob.getId() + ".png"), 0x3366CC));
        HomePage2Activity home = home();
        // Ann registers from the chat login with the code the web API sent her, then logs in.
        Host.click(home, R.id.btn_chat);
        LoginActivity login = Host.follow(LoginActivity.class, 10000);
        Host.click(login, R.id.btn_register);
        RegisterActivity register = Host.follow(RegisterActivity.class, 10000);
        Host.type(register, R.id.et_username, ann);
        Host.click(register, R.id.btn_authcode);
        Host.waitUntil("the code", () -> ShadowToast.showedToast(register.getString(R.string.user_validate_status_1)), 15000);
        Host.type(register, R.id.et_password, PW);
        Host.type(register, R.id.et_confirm_password, PW);
        Host.type(register, R.id.et_authcode, Host.web.lastCode(ann));
        Host.click(register, R.id.btn_register);
        Host.dialogWith(R.id.btn_yellow, 15000).findViewById(R.id.btn_yellow).performClick();
        gone(register);
        Host.type(login, R.id.et_username, ann);
        Host.type(login, R.id.et_password, PW);
        Host.click(login, R.id.btn_login);
        Host.waitUntil("the chat login", login::isFinishing, 20000);
        gone(login);
        ChatActivity2 chat = chat(home);
        UserClass bobs = peer(bob, bobHeard);
        befriend(chat, bobs, bobHeard);
        // Bob's row: online, with the nick and portrait his profile has on the web API.
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        Host.waitUntil("Bob's portrait", () -> ((ImageView) row(friends, bob.getId()).findViewById(R.id.user_icon)).getDrawable() != null, 20000);
        assertEquals("Bob" + bob.getId(), ((TextView) row(friends, bob.getId()).findViewById(R.id.user_name)).getText().toString());
        assertTrue(!offline(row(friends, bob.getId())));
        // His portrait opens his page, filled from his profile.
        row(friends, bob.getId()).findViewById(R.id.user_icon).performClick();
        OtherUserZoneActivity zone = Host.follow(OtherUserZoneActivity.class, 10000);
        Host.waitUntil("Bob's page", () -> "Lakeside".equals(((TextView) zone.findViewById(R.id.oUDomicile)).getText().toString()), 15000);
        bobs.logout();
        Host.waitUntil("Bob offline", () -> row(friends, bob.getId()) != null && offline(row(friends, bob.getId())), 30000);
    }

    @Test
    public void textMessagesAreKeptAndShowAgainAfterARestart() {
        String ann = newName("ann");
        register(ann);
        UserBean bob = register(newName("bob"));
        HomePage2Activity home = home();
        login(home, ann);
        ChatActivity2 chat = chat(home);
        UserClass bobs = peer(bob, bobHeard);
        befriend(chat, bobs, bobHeard);
        tap((ListView) chat.findViewById(R.id.lv_friend_list), bob.getId());
        Host.type(chat, R.id.tv_content, "Hello Bob");
        Host.click(chat, R.id.btn_send);
        heard("Ann's message", bobHeard, "TextMessage[" + me());
        assertTrue(bobHeard.stream().anyMatch(h -> h.startsWith("TextMessage[" + me()) && h.endsWith(", Hello Bob]")));
        bobs.SendTextMsg(me(), "Hi Ann");
        ListView conversation = (ListView) chat.findViewById(R.id.lv_chatDetail);
        Host.waitUntil("Bob's answer", () -> texts(conversation).equals("Hello Bob\nHi Ann\n"), 20000);
        // Ann leaves the chat and the app; started again, home shows Bob's next message as unread.
        Host.click(chat, R.id.btn_back);
        gone(chat);
        gone(home);
        HomePage2Activity again = home();
        bobs.SendTextMsg(me(), "Still there?");
        Host.waitUntil("the unread banner", () -> again.findViewById(R.id.ll_newMessage).getVisibility() == View.VISIBLE, 20000);
        Host.click(again, R.id.ll_newMessage);
        ChatActivity2 chat2 = Host.follow(ChatActivity2.class, 10000);
        ListView friends = (ListView) chat2.findViewById(R.id.lv_friend_list);
        Host.waitUntil("Bob's badge", () -> row(friends, bob.getId()) != null
                && row(friends, bob.getId()).findViewById(R.id.badge_view).getVisibility() == View.VISIBLE, 20000);
        tap(friends, bob.getId());
        ListView kept = (ListView) chat2.findViewById(R.id.lv_chatDetail);
        Host.waitUntil("the kept conversation", () -> texts(kept).equals("Hello Bob\nHi Ann\nStill there?\n"), 20000);
    }

    @Test
    public void picturesGoBothWays() throws Exception {
        String ann = newName("ann");
        register(ann);
        UserBean bob = register(newName("bob"));
        HomePage2Activity home = home();
        login(home, ann);
        ChatActivity2 chat = chat(home);
        UserClass bobs = peer(bob, bobHeard);
        befriend(chat, bobs, bobHeard);
        tap((ListView) chat.findViewById(R.id.lv_friend_list), bob.getId());
        // Ann picks a picture of her gallery; Bob gets it whole.
        File mine = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/a" + me() + ".png"), 0xCC3333);
        ChatSteps.Gallery.picked = mine.getPath();
        Robolectric.setupContentProvider(ChatSteps.Gallery.class, "media");
        Host.click(chat, R.id.btn_pick_image);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        heard("Ann's picture", bobHeard, "FileRevFinish");
        assertArrayEquals(bytes(mine), bytes(new File(CopterUtil.newInstance().getRevFileDir(), mine.getName())));
        ListView conversation = (ListView) chat.findViewById(R.id.lv_chatDetail);
        Host.waitUntil("the sent picture", () -> conversation.getChildCount() == 1 && conversation.getChildAt(0)
                .findViewById(R.id.iv_send_message_error).getVisibility() == View.GONE, 20000);
        // Bob's picture comes into the open conversation.
        File his = picture(new File(Host.WORK, "b" + bob.getId() + ".png"), 0x33CC33);
        bobs.SendPicture(me(), his.getPath());
        Host.waitUntil("Bob's picture", () -> texts(conversation).equals("[picture]\n[picture]\n"), 20000);
        assertArrayEquals(bytes(his), bytes(new File(CopterUtil.newInstance().getRevFileDir(), his.getName())));
    }

    @Test
    public void searchAddAcceptRefuseAndDeleteFriends() throws Exception {
        String ann = newName("ann");
        register(ann);
        UserBean bob = register(newName("bob"));
        ChatSteps.profile(bob.getId(), "Bob" + bob.getId(), picture(new File(Host.WORK, "b" + bob.getId() + ".png"), 0x3366CC));
        UserBean carl = register(newName("carl"));
        HomePage2Activity home = home();
        login(home, ann);
        ChatActivity2 chat = chat(home);
        UserClass bobs = peer(bob, bobHeard);
        UserClass carls = peer(carl, carlHeard);
        // Ann finds Bob by his nick and asks him; he says yes.
        Host.click(chat, R.id.btn_add_friend);
        SearchFriendActivity search = Host.follow(SearchFriendActivity.class, 10000);
        Host.type(search, R.id.et_search_name, "Bob" + bob.getId());
        Host.click(search, R.id.btn_search);
        ListView found = (ListView) search.findViewById(R.id.friend_list);
        Host.waitUntil("Bob found", () -> found.getChildCount() > 0 && ("Bob" + bob.getId()).equals(
                ((TextView) found.getChildAt(0).findViewById(R.id.friend1_name)).getText().toString()), 15000);
        found.getChildAt(0).findViewById(R.id.friend1_add).performClick();
        heard("Ann's request", bobHeard, "RequestAddFriend[" + me());
        Host.click(search, R.id.btn_close);
        gone(search);
        bobs.AddFriend(me());
        String added = String.format(chat.getString(R.string.add_friends_success_text), bob.getId());
        Host.waitUntil("Bob's yes", () -> ShadowToast.showedToast(added), 20000);
        // Carl asks Ann; she says no.
        carls.AddFriend(me());
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        tap(friends, carl.getId());
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        heard("Ann's no", carlHeard, "RefuseAddFriend[" + me());
        Host.idle();
        assertEquals(chat.getString(R.string.refuse_text),
                ((TextView) row(friends, carl.getId()).findViewById(R.id.tv_verification)).getText().toString());
        // Ann deletes Bob with a long press.
        View bobRow = row(friends, bob.getId());
        friends.getOnItemLongClickListener().onItemLongClick(friends, bobRow, friends.getPositionForView(bobRow), 0);
        ((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        heard("the deletion", bobHeard, "FriendDel[" + me());
        Host.waitUntil("Bob gone", () -> row(friends, bob.getId()) == null
                && ShadowToast.showedToast(chat.getString(R.string.del_friend_success_text)), 20000);
    }

    @Test
    public void portraitScreensShowTheSameListAndConversation() {
        String ann = newName("ann");
        register(ann);
        UserBean bob = register(newName("bob"));
        HomePage2Activity home = home();
        login(home, ann);
        ChatActivity2 chat = chat(home);
        UserClass bobs = peer(bob, bobHeard);
        befriend(chat, bobs, bobHeard);
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        tap(friends, bob.getId());
        Host.type(chat, R.id.tv_content, "Hello Bob");
        Host.click(chat, R.id.btn_send);
        bobs.SendTextMsg(me(), "Hi Ann");
        ListView conversation = (ListView) chat.findViewById(R.id.lv_chatDetail);
        Host.waitUntil("the conversation", () -> texts(conversation).equals("Hello Bob\nHi Ann\n"), 20000);
        int listed = friends.getAdapter().getCount();
        Host.click(chat, R.id.btn_back);
        gone(chat);
        // The device turned upright: the list, then Bob's conversation on a screen of its own.
        RuntimeEnvironment.setQualifiers("+port");
        ChatActivity2 port = chat(home);
        ListView upright = (ListView) port.findViewById(R.id.lv_friend_list);
        tap(upright, bob.getId());
        assertEquals(listed, upright.getAdapter().getCount());
        Host.waitUntil("the same conversation", () -> port.findViewById(R.id.send_content) != null
                && texts((ListView) port.findViewById(R.id.lv_chatDetail)).equals("Hello Bob\nHi Ann\n"), 20000);
        assertEquals(bob.getId(), ((TextView) port.findViewById(R.id.user_name)).getText().toString());
        Host.type(port, R.id.send_content, "Now upright");
        Host.click(port, R.id.btn_send);
        heard("the upright message", bobHeard, "TextMessage[" + me());
        Host.waitUntil("the upright message", () -> bobHeard.stream().anyMatch(h -> h.endsWith(", Now upright]")), 20000);
    }

    @Test
    public void anotherLoginListsOnlyItsOwnFriends() {
        String ann = newName("ann");
        String carl = newName("carl");
        register(ann);
        register(carl);
        UserBean bob = register(newName("bob"));
        HomePage2Activity home = home();
        login(home, ann);
        ChatActivity2 chat = chat(home);
        befriend(chat, peer(bob, bobHeard), bobHeard);
        // Ann logs out from her profile; Carl logs in on the login screen that follows.
        Host.click(chat, R.id.btnProfile);
        ProfileActivity profile = Host.follow(ProfileActivity.class, 10000);
        gone(chat);
        Host.click(profile, R.id.btnLogout);
        LoginActivity login = Host.follow(LoginActivity.class, 10000);
        gone(profile);
        Host.type(login, R.id.et_username, carl);
        Host.type(login, R.id.et_password, PW);
        Host.click(login, R.id.btn_login);
        Host.waitUntil("Carl's login", login::isFinishing, 20000);
        gone(login);
        ListView friends = (ListView) chat(home).findViewById(R.id.lv_friend_list);
        Host.pause(1500);
        assertNull(row(friends, bob.getId()));
        assertEquals(0, friends.getAdapter().getCount());
    }

    @Test
    public void messagesOfAnotherFriendOnlyRaiseHisBadgeAndEmptyTextIsRefused() {
        String ann = newName("ann");
        register(ann);
        UserBean bob = register(newName("bob"));
        UserBean carl = register(newName("carl"));
        HomePage2Activity home = home();
        login(home, ann);
        ChatActivity2 chat = chat(home);
        befriend(chat, peer(bob, bobHeard), bobHeard);
        UserClass carls = peer(carl, carlHeard);
        befriend(chat, carls, carlHeard);
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        tap(friends, bob.getId());
        carls.SendTextMsg(me(), "Psst, Ann");
        Host.waitUntil("Carl's badge", () -> row(friends, carl.getId()) != null
                && row(friends, carl.getId()).findViewById(R.id.badge_view).getVisibility() == View.VISIBLE, 20000);
        assertEquals("", texts((ListView) chat.findViewById(R.id.lv_chatDetail)));
        Host.click(chat, R.id.btn_send);
        assertTrue(ShadowToast.showedToast(chat.getString(R.string.content_can_not_be_null_text)));
        Host.pause(500);
        assertTrue(bobHeard.stream().noneMatch(h -> h.startsWith("TextMessage")));
    }
}
