/*
 * Starts ChatPortActivity directly after Ann has picked Bob in the landscape chat, then checks
 * that it sends to and shows that friend. The intent carries no extras, so the page has to find
 * the friend itself, and it is compared with ChatActivity2.currentUser.
 */
package com.app.elralio.copter.activitys.fragments.chat;

import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.ChatPortActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The portrait chat page, started by the host, talks with the friend chosen in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChatPortScreenTest extends ChatFixture {
    @Test
    public void portraitChatSendsToAndShowsTheChosenFriend() {
        // Ann takes Bob's friend request, then picks Bob in her friend list.
        tap(annAndBob(), bob.getId());

        // A bare intent: whatever friend the page shows comes from state the landscape chat left
        // behind.
        ChatPortActivity port = (ChatPortActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), ChatPortActivity.class));
        assertEquals(ChatActivity2.currentUser.getUserNick(), text(port, R.id.user_name));
        Host.type(port, R.id.send_content, "Hello from upright");
        Host.click(port, R.id.btn_send);
        heard("Ann's message", bobHeard, "TextMessage[" + me());
        // On failure, the message lists every call Bob heard.
        assertTrue(bobHeard.toString(), bobHeard.stream().anyMatch(h -> h.startsWith("TextMessage[" + me()) && h.endsWith(", Hello from upright]")));
        bobs.SendTextMsg(me(), "Hi upright Ann");
        ListView conversation = (ListView) port.findViewById(R.id.lv_chatDetail);
        // endsWith lets earlier rows of the conversation come before these two.
        Host.waitUntil("Bob's answer on the page", () -> texts(conversation).endsWith("Hello from upright\nHi upright Ann\n"), 20000);
    }
}
