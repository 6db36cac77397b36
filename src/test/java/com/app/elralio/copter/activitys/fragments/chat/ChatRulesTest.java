/*
 * Checks the rules the chat jobs rest on, in landscape, starting from Ann logged in with Bob as a
 * friend. One test logs Ann out through her profile, logs Carl in on the following login screen
 * and expects an empty friend list. The other befriends Carl too, opens Bob's conversation and
 * checks that Carl's message only raises his badge. It also checks that sending with no text shows
 * a toast and sends nothing.
 */
package com.app.elralio.copter.activitys.fragments.chat;

import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowToast.showedToast;

import android.view.View;
import android.widget.ListView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.LoginActivity;
import com.app.elralio.copter.activitys.ProfileActivity;
import com.app.elralio.copter.bean.UserBean;
import com.elralio.net.UserClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Rules the chat jobs rest on: a new login lists only its own friends; a message of a friend whose
 * conversation isn't open only raises his badge; an empty text isn't sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChatRulesTest extends ChatFixture {
    @Test
    public void anotherLoginListsOnlyItsOwnFriends() {
        String carl = newName("carl");
        // Carl exists on the web API but has no friends.
        register(carl);
        annAndBob();
        // Ann logs out from her profile; Carl logs in on the login screen that follows.
        Host.click(chat, R.id.btnProfile);
        ProfileActivity profile = Host.follow(ProfileActivity.class, 10000);
        // Opening the profile finishes the chat screen; the wait makes sure it is gone before
        // logging out.
        Host.gone(chat);
        Host.click(profile, R.id.btnLogout);
        LoginActivity login = Host.follow(LoginActivity.class, 10000);
        Host.gone(profile);
        login(login, carl);
        ListView friends = (ListView) chat(home).findViewById(R.id.lv_friend_list);
        // An empty list that hasn't loaded yet already counts as settled, so the pause lets Carl's
        // list load before settled() is polled.
        Host.pause(1500);
        Host.waitUntil("Carl's list", () -> settled(friends), 10000);
        assertNull(row(friends, bob.getId()));
        // Zero entries also rules out any pending requests carried over from Ann.
        assertEquals(0, friends.getAdapter().getCount());
    }

    @Test
    public void messagesOfAnotherFriendOnlyRaiseHisBadgeAndEmptyTextIsRefused() {
        ListView friends = annAndBob();
        UserBean carl = register(newName("carl"));
        UserClass carls = peer(carl, carlHeard);
        // Carl becomes a friend as well, so his message arrives from a listed friend.
        befriend(chat, carls, carlHeard);
        tap(friends, bob.getId());
        carls.SendTextMsg(me(), "Psst, Ann");
        Host.waitUntil("Carl's badge", () -> row(friends, carl.getId()) != null
                && row(friends, carl.getId()).findViewById(R.id.badge_view).getVisibility() == View.VISIBLE, 20000);
        // Bob's open conversation stays empty; Carl's text must not show in it.
        assertEquals("", texts((ListView) chat.findViewById(R.id.lv_chatDetail)));
        // Nothing has been typed, so the content is empty.
        Host.click(chat, R.id.btn_send);
        assertTrue(showedToast(chat.getString(R.string.content_can_not_be_null_text)));
        // Gives a send that shouldn't happen time to reach Bob before the check.
        Host.pause(500);
        assertTrue(bobHeard.stream().noneMatch(h -> h.startsWith("TextMessage")));
    }
}
