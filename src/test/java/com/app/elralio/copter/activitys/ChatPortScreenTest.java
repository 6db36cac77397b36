package com.app.elralio.copter.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.elralio.net.ElralioListener;
import com.elralio.net.UserClass;
import com.lidroid.xutils.exception.HttpException;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Job 11: the portrait chat page, started by the host, talks with the friend chosen in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ChatPortScreenTest {
    private static final String PW = "secret77";
    private final List<String> bobHeard = Collections.synchronizedList(new ArrayList<>());
    private UserClass bobs;

    @BeforeClass
    public static void standIns() throws Exception {
        Host.startStandIns();
    }

    @Before
    public void newProcess() {
        Host.newProcess();
        CopterUtil.newInstance().clearElralioNet();
    }

    @After
    public void logout() {
        if (bobs != null) {
            bobs.logout();
        }
        CopterUtil.newInstance().clearElralioNet();
    }

    @Test
    public void portraitChatSendsToAndShowsTheChosenFriend() {
        String stamp = String.valueOf(System.currentTimeMillis() % 1000000);
        String ann = "annport" + stamp + "@chat.example";
        register(ann);
        UserBean bob = register("bobport" + stamp + "@chat.example");
        HomePage2Activity home = Host.home();
        Host.click(home, R.id.btn_chat);
        LoginActivity login = Host.follow(LoginActivity.class, 10000);
        Host.type(login, R.id.et_username, ann);
        Host.type(login, R.id.et_password, PW);
        Host.click(login, R.id.btn_login);
        Host.waitUntil("the chat login", login::isFinishing, 20000);
        Host.click(home, R.id.btn_chat);
        ChatActivity2 chat = Host.follow(ChatActivity2.class, 10000);

        // Bob asks to be friends; Ann takes it, then picks Bob in her friend list.
        bobs = peer(bob);
        String me = CopterUtil.newInstance().getElralioNet().getMyID();
        bobs.AddFriend(me);
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        tap(friends, bob.getId());
        ((AlertDialog) Host.dialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        heard("Bob's new friend", "AddedFriend[" + me);
        Host.waitUntil("Bob online", () -> row(friends, bob.getId()) != null
                && row(friends, bob.getId()).findViewById(R.id.tv_verification).getVisibility() != View.VISIBLE, 20000);
        tap(friends, bob.getId());

        ChatPortActivity port = (ChatPortActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), ChatPortActivity.class));
        assertEquals(ChatActivity2.currentUser.getUserNick(), ((TextView) port.findViewById(R.id.user_name)).getText().toString());
        Host.type(port, R.id.send_content, "Hello from upright");
        Host.click(port, R.id.btn_send);
        heard("Ann's message", "TextMessage[" + me);
        assertTrue(bobHeard.toString(), bobHeard.stream().anyMatch(h -> h.startsWith("TextMessage[" + me) && h.endsWith(", Hello from upright]")));
        bobs.SendTextMsg(me, "Hi upright Ann");
        ListView conversation = (ListView) port.findViewById(R.id.lv_chatDetail);
        Host.waitUntil("Bob's answer on the page", () -> texts(conversation).endsWith("Hello from upright\nHi upright Ann\n"), 20000);
    }

    /** Registers the user over the web API as RegisterActivity does. */
    private static UserBean register(String name) {
        post(App.getInstance().getString(R.string.user_validate_url_post), name, "1", "1");
        return GsonUtil.getGson().fromJson(post(PropertiesUtils.USER_REGISTER_URL.value(), name, PW, Host.web.lastCode(name)), UserBean.class);
    }

    private static String post(String url, String... args) {
        AtomicReference<String> reply = new AtomicReference<>();
        EhHttpUtils.post(url, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                reply.set(result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                reply.set("failed: " + msg);
            }
        }, args);
        Host.waitUntil(url, () -> reply.get() != null, 15000);
        return reply.get();
    }

    /** Bob on a chat client of his own; each listener call he gets is written down as "Name[args]". */
    private UserClass peer(UserBean user) {
        UserClass peer = new UserClass();
        Object ear = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
                ElralioListener.LoginListener.class, ElralioListener.FriendsListener.class,
                ElralioListener.MessageListener.class, ElralioListener.FileTranslateListener.class},
                (proxy, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? proxy == a[0]
                                : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "ear";
                    }
                    bobHeard.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                });
        peer.SetLoginListener((ElralioListener.LoginListener) ear);
        peer.SetFriendsListener((ElralioListener.FriendsListener) ear);
        peer.SetMessageListener((ElralioListener.MessageListener) ear);
        peer.SetFileTranslateListener((ElralioListener.FileTranslateListener) ear);
        peer.start(App.getInstance().getString(R.string.login_ip), user.getId(), "", user.getPassword());
        heard("Bob's friend list", "RefreshFriendListCompleted");
        return peer;
    }

    private void heard(String what, String start) {
        Host.waitUntil(what, () -> bobHeard.stream().anyMatch(h -> h.startsWith(start)), 20000);
    }

    private static View row(ListView list, String id) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (r.getTag() instanceof UserClass.UserProperty && id.equals(((UserClass.UserProperty) r.getTag()).getUserID())) {
                return r;
            }
        }
        return null;
    }

    private static void tap(ListView list, String id) {
        Host.waitUntil("the row of " + id, () -> row(list, id) != null, 20000);
        View r = row(list, id);
        list.performItemClick(r, list.getPositionForView(r), 0);
        Host.idle();
    }

    /** The texts of the conversation's rows, oldest first. */
    private static String texts(ListView conversation) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conversation.getAdapter().getCount(); i++) {
            View r = conversation.getAdapter().getView(i, null, conversation);
            sb.append(((TextView) r.findViewById(R.id.tv_chatcontent)).getText()).append('\n');
        }
        return sb.toString();
    }
}
