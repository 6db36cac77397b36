package com.app.elralio.copter.activitys.fragments.chat;

import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.*;

import android.widget.ListView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.utils.CopterUtil;
import com.elralio.net.UserClass;


import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What each chat test starts from: the stand-ins, the app's chat logged out, Bob registered on the
 * web API; afterwards every UserClass of the test logs out.
 */
abstract class ChatFixture extends Host.Fixture {
    /**
     * Filled by a peer's listener and read by the test's waits, which may run on different
     * threads, so access goes through a synchronized list.
     */
    protected final List<String> bobHeard = Collections.synchronizedList(new ArrayList<>());
    protected final List<String> carlHeard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Every peer made through peer() is logged out after the test.
     */
    private final List<UserClass> peers = new ArrayList<>();
    protected UserBean bob;
    protected UserClass bobs;
    protected HomePage2Activity home;
    protected ChatActivity2 chat;

    @Before
    public void chatLoggedOut() {
        // The app's chat is cleared before Bob registers, so no login is left from an earlier
        // test.
        CopterUtil.newInstance().clearElralioNet();
        bob = register(newName("bob"));
    }

    @After
    public void logout() {
        peers.forEach(UserClass::logout);
        // Cleared again, so the next test also starts logged out.
        CopterUtil.newInstance().clearElralioNet();
    }

    protected UserClass peer(UserBean user, List<String> heard) {
        peers.add(ChatSteps.peer(user, heard));
        // The peer just added, which the After method will log out.
        return peers.get(peers.size() - 1);
    }

    /** Ann, new on the web API, logs in from home, opens the chat and takes Bob's friend request. */
    protected ListView annAndBob() {
        annAndBobOnline();
        befriend(chat, bobs, bobHeard);
        return (ListView) chat.findViewById(R.id.lv_friend_list);
    }

    /** Ann, new on the web API, logs in from home and opens the chat; Bob logs in on his own. */
    protected void annAndBobOnline() {
        String ann = newName("ann");
        register(ann);
        home = Host.home();
        login(home, ann);
        chat = chat(home);
        // Bob logs in only after Ann has the chat open.
        bobs = peer(bob, bobHeard);
    }
}
