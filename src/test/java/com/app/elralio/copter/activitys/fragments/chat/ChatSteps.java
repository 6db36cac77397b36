package com.app.elralio.copter.activitys.fragments.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.HomePage2Activity;
import com.app.elralio.copter.activitys.LoginActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.utils.AuthCodeUtil;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.elralio.net.ElralioListener;
import com.elralio.net.UserClass;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;


import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * The steps the chat jobs share: the start to home, a user registered and logged in over the web
 * API as the app does it, a second user on its own UserClass, friend rows of the list.
 */
final class ChatSteps {
    static final String PW = "secret77";
    private static int serial;

    /** A user name no other test of the JVM has used (the stand-ins live as long as the JVM). */
    static String newName(String who) {
        return who + (++serial) + "t" + (System.currentTimeMillis() % 1000000) + "@chat.example";
    }


    /** Home's chat button, logged out: the login screen, the name and password typed, login. */
    static void login(HomePage2Activity home, String name) {
        Host.click(home, R.id.btn_chat);
        login(Host.follow(LoginActivity.class, 10000), name);
    }

    /** The name and password typed on the login screen, login. */
    static void login(LoginActivity login, String name) {
        Host.type(login, R.id.et_username, name);
        Host.type(login, R.id.et_password, PW);
        Host.click(login, R.id.btn_login);
        // Success is seen by the login screen finishing itself.
        Host.waitUntil("the chat login", login::isFinishing, 20000);
        Host.gone(login);
    }

    /** Home's chat button, logged in: the chat screen, its guide skipped. */
    static ChatActivity2 chat(HomePage2Activity home) {
        Host.click(home, R.id.btn_chat);
        ChatActivity2 chat = Host.follow(ChatActivity2.class, 10000);
        // The guide isn't always shown, so the skip button may be null or hidden.
        View skip = chat.findViewById(R.id.ibSkip6);
        if (skip != null && skip.isShown()) {
            skip.performClick();
        }
        return chat;
    }


    /** Registers a user over the web API as RegisterActivity does; returns the reply's id and password. */
    static UserBean register(String name) {
        // The validation request comes first so that Host.web has a code for this name, which the
        // register call sends next.
        post(App.getInstance().getString(R.string.user_validate_url_post), name, "1", "1");
        return GsonUtil.getGson().fromJson(post(PropertiesUtils.USER_REGISTER_URL.value(), name, PW,
                Host.web.lastCode(name)), UserBean.class);
    }

    /** Sets nick, place and portrait of the user as ProfileActivity sends them. */
    static void profile(String id, String nick, File portrait) {
        RequestParams params = new RequestParams();
        params.addBodyParameter(App.getInstance().getString(R.string.params_keys), AuthCodeUtil.authCode(id, "2", ""));
        params.addBodyParameter("nick", nick);
        params.addBodyParameter("loc", "Lakeside");
        params.addBodyParameter("ico", portrait);
        AtomicReference<String> reply = new AtomicReference<>();
        EhHttpUtils.post(PropertiesUtils.UPDATE_PROFILE.value(), params, callback(reply));
        // Only the reply "1" ends the wait; a failure reply starts with "failed: " and never
        // matches.
        Host.waitUntil("the profile update", () -> "1".equals(reply.get()), 15000);
    }

    private static String post(String url, String... args) {
        AtomicReference<String> reply = new AtomicReference<>();
        EhHttpUtils.post(url, callback(reply), args);
        // Any reply ends the wait, including a failure; the caller gets the "failed: ..." text as
        // the result.
        Host.waitUntil(url, () -> reply.get() != null, 15000);
        return reply.get();
    }

    private static HttpCallback callback(AtomicReference<String> reply) {
        return new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                reply.set(result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                // The prefix keeps a failure reply non-null, so the waits on it end.
                reply.set("failed: " + msg);
            }
        };
    }

    /**
     * The second user, logged in on a UserClass of its own as the app's CopterUtil logs in; each
     * listener call it gets is written to heard as "Name[args]".
     */
    static UserClass peer(UserBean user, List<String> heard) {
        UserClass peer = new UserClass();
        // One proxy serves all four listener interfaces. Its Object methods are answered here by
        // identity, so they are never recorded as calls.
        Object ear = Proxy.newProxyInstance(ChatSteps.class.getClassLoader(), new Class<?>[]{
                ElralioListener.LoginListener.class, ElralioListener.FriendsListener.class,
                ElralioListener.MessageListener.class, ElralioListener.FileTranslateListener.class},
                (proxy, m, a) -> {
                    if (m.getDeclaringClass() == Object.class) {
                        return m.getName().equals("equals") ? proxy == a[0]
                                : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "ear";
                    }
                    // Calls without arguments are recorded as the bare name, e.g.
                    // "RefreshFriendListCompleted". Others get Arrays.toString, e.g.
                    // "TextMessage[id, ..., text]".
                    heard.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    return null;
                });
        // All listeners are set before start, so no early callback is lost.
        peer.SetLoginListener((ElralioListener.LoginListener) ear);
        peer.SetFriendsListener((ElralioListener.FriendsListener) ear);
        peer.SetMessageListener((ElralioListener.MessageListener) ear);
        peer.SetFileTranslateListener((ElralioListener.FileTranslateListener) ear);
        peer.start(App.getInstance().getString(R.string.login_ip), user.getId(), "", user.getPassword());
        // The peer is ready only once its friend list has arrived.
        heard("the peer's friend list", heard, "RefreshFriendListCompleted");
        return peer;
    }

    /** Waits until some call heard starts with the text. */
    static void heard(String what, List<String> heard, String start) {
        Host.waitUntil(what, () -> heard.stream().anyMatch(h -> h.startsWith(start)), 20000);
    }

    /** The row of the friend list for the user id, or null while it isn't shown. */
    static View row(ListView list, String id) {
        // Only laid-out children are searched, so a row not yet laid out or scrolled out of view
        // gives null. Rows without a UserProperty tag are passed over.
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (r.getTag() instanceof UserClass.UserProperty && id.equals(((UserClass.UserProperty) r.getTag()).getUserID())) {
                return r;
            }
        }
        return null;
    }

    /** True once the list's rows are laid out for what its adapter holds. */
    static boolean settled(ListView list) {
        // Equal counts only hold when every adapter item fits on screen; a pending layout may
        // still show old children.
        return !list.isLayoutRequested() && list.getChildCount() == list.getAdapter().getCount();
    }

    /** Waits for the friend's row and taps it. */
    static void tap(ListView list, String id) {
        Host.waitUntil("the row of " + id, () -> row(list, id) != null, 20000);
        View r = row(list, id);
        list.performItemClick(r, list.getPositionForView(r), 0);
        // The conversation's history loads on the database thread; each test's App started one more.
        Host.pause(300);
    }

    /** The peer asks the app's user to be friends; the user taps the request and says yes. */
    static void befriend(ChatActivity2 chat, UserClass peer, List<String> heard) {
        String me = me();
        peer.AddFriend(me);
        ListView friends = (ListView) chat.findViewById(R.id.lv_friend_list);
        Host.waitUntil("the request", () -> row(friends, peer.getMyID()) != null
                && row(friends, peer.getMyID()).findViewById(R.id.tv_verification).isShown(), 20000);
        tap(friends, peer.getMyID());
        ((AlertDialog) Host.dialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The peer side hears the new friend first; the app's row then drops its request mark.
        heard("the peer's new friend", heard, "AddedFriend[" + me);
        Host.waitUntil("the new friend's row", () -> row(friends, peer.getMyID()) != null
                && row(friends, peer.getMyID()).findViewById(R.id.tv_verification).getVisibility() != View.VISIBLE, 20000);
    }

    /** The chat id of the app's user. */
    static String me() {
        return CopterUtil.newInstance().getElralioNet().getMyID();
    }

    /** True when the friend's row shows the offline mark (the layout's mark is im_online). */
    static boolean offline(View row) {
        Drawable mark = ((ImageView) row.findViewById(R.id.iv_user_online)).getDrawable();
        // Each getDrawable call gives a new instance, so the marks are compared by their shared
        // constant state.
        return mark.getConstantState() == row.getContext().getDrawable(R.mipmap.im_offline).getConstantState();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The texts of the conversation's rows, oldest first. */
    static String texts(ListView conversation) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conversation.getAdapter().getCount(); i++) {
            // A null convertView builds each row fresh, so every item is read, not only those on
            // screen. Picture rows hide their text.
            View r = conversation.getAdapter().getView(i, null, conversation);
            TextView t = (TextView) r.findViewById(R.id.tv_chatcontent);
            // Each row ends with a newline, so an empty conversation gives "" and two rows give
            // "a\nb\n".
            sb.append(t.getVisibility() == View.VISIBLE ? t.getText() : "[picture]").append('\n');
        }
        return sb.toString();
    }

    /** A small PNG picture at the path. */
    static File picture(File file, int rgb) throws IOException {
        file.getParentFile().mkdirs();
        // The pixels form a diagonal: x % 16 wraps, so (0,0) to (15,15), then (16,0) to (23,7);
        // the rest stays black.
        BufferedImage image = new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 24; x++) {
            image.setRGB(x, x % 16, rgb);
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
