package com.app.elralio.copter.activitys.fragments.chat;

import static com.app.elralio.copter.activitys.fragments.chat.ChatSteps.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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
import org.junit.BeforeClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What each chat test starts from: the stand-ins, the app's chat logged out, Bob registered on the
 * web API; afterwards every UserClass of the test logs out.
 */
abstract class ChatFixture {
    protected final List<String> bobHeard = Collections.synchronizedList(new ArrayList<>());
    protected final List<String> carlHeard = Collections.synchronizedList(new ArrayList<>());
    private final List<UserClass> peers = new ArrayList<>();
    protected UserBean bob;
    protected UserClass bobs;
    protected HomePage2Activity home;
    protected ChatActivity2 chat;

    @BeforeClass
    public static void standIns() throws Exception {
        Host.startStandIns();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
        CopterUtil.newInstance().clearElralioNet();
        bob = register(newName("bob"));
    }

    @After
    public void logout() throws Exception {
        peers.forEach(UserClass::logout);
        CopterUtil.newInstance().clearElralioNet();
        // Host never destroys the activities it starts, so they would stay on the app's bus.
        Host.newProcess();
    }

    protected UserClass peer(UserBean user, List<String> heard) {
        peers.add(ChatSteps.peer(user, heard));
        return peers.get(peers.size() - 1);
    }

    /** Ann, new on the web API, logs in from home, opens the chat and takes Bob's friend request. */
    protected ListView annAndBob() {
        String ann = newName("ann");
        register(ann);
        home = Host.home();
        login(home, ann);
        chat = chat(home);
        bobs = peer(bob, bobHeard);
        befriend(chat, bobs, bobHeard);
        return (ListView) chat.findViewById(R.id.lv_friend_list);
    }

    /** The system gallery as the picker's answer: every image row holds the path picked. */
    public static class Gallery extends ContentProvider {
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{picked});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
