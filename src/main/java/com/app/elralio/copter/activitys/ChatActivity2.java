/*
 * Hosts the chat screens as fragments swapped into a single container. Landscape always shows the
 * land fragment; portrait shows the list fragment when currentUser is null and the content
 * fragment otherwise. The chosen page is kept in a static index that back handling reads, so back
 * from the content page returns to the list while back elsewhere leaves. MessageEvents handled on
 * the main thread can also switch pages or close the activity. Static fields expose the current
 * user, icons and badge map to other code.
 */
package com.app.elralio.copter.activitys;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.chat.ChatLandFragment;
import com.app.elralio.copter.activitys.fragments.chat.ChatPortContentFragment;
import com.app.elralio.copter.activitys.fragments.chat.ChatPortFragment;
import com.app.elralio.copter.bean.BadgeBean;
import com.app.elralio.copter.bean.UserIcoBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.base.BaseThread;
import com.elralio.net.UserClass;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity2 extends BaseActivity {
    @ViewInject(R.id.layout)
    RelativeLayout layout;

    /**
     * Read in onCreate to choose between the list and content pages in portrait. Because it is
     * static, it outlives a single activity instance.
     */
    public static UserClass.UserProperty currentUser = null;

    /**
     * Static, so it persists across instances; changePage updates it on every call, even for an
     * unknown key.
     */
    private static int index = 0; // 当前的界面

    public static final int CHAT_LAND_KEY = 0x04;
    public static final int CHAT_PORT_KEY = 0x05;
    public static final int CHAT_PORT_CONTENT_KEY = 0x06;

    /**
     * 所有角色的icons存放
     */
    public static List<UserIcoBean> userIcos = null;
    /**
     * 所有的类型对应的气泡和触发音
     */
    public static Map<String, BadgeBean> badgeBeans = new HashMap<String, BadgeBean>();
    /**
     * 自己的icon
     */
    public static String myIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat2);
        ViewUtils.inject(this);
        boolean flag = isLand();
        if (flag) {
            // 横屏
            changePage(CHAT_LAND_KEY);
        } else if (currentUser == null)
            changePage(CHAT_PORT_KEY);
        else
            changePage(CHAT_PORT_CONTENT_KEY);
    }

    /**
     * An unknown key creates no fragment and leaves the container as it is, but the key is still
     * recorded and the queue item is still sent.
     */
    private void changePage(int index) {
        System.gc();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = null;
        switch (index) {
            case CHAT_LAND_KEY:
                fragment = new ChatLandFragment();
                break;
            case CHAT_PORT_KEY:
                fragment = new ChatPortFragment();
                break;
            case CHAT_PORT_CONTENT_KEY:
                fragment = new ChatPortContentFragment();
                break;
        }
        ChatActivity2.index = index;
        if (fragment != null) {
            fragmentTransaction.replace(R.id.layout, fragment);
            fragmentTransaction.commit();
        }
        System.gc();

        try {
            // Each page change queues a Type(1004) item on the shared database queue. An
            // interruption while putting is printed, and the fragment change already committed
            // stands.
            BaseThread.DB_queue.put(new Type(1004, null));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the content page returns to the list instead of finishing. The land and list
        // pages leave normally, and any other index does nothing.
        switch (index) {
            case CHAT_LAND_KEY:// 横屏直接退出
                super.onBackPressed();
                break;
            case CHAT_PORT_KEY:
                super.onBackPressed();
                break;
            case CHAT_PORT_CONTENT_KEY:
                changePage(CHAT_PORT_KEY);
                break;
        }

    }

    //是否横屏
    private boolean isLand() {
        boolean flag = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            flag = true;
        }
        return flag;
    }

    @OnClick({})
    public void ClickEvent(View v) {
        v.getId();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case CHAT_CHANGE_PAGE:
                // The argument is used as a page key; values other than the three page constants
                // switch no fragment.
                int index = (int) event.getArgs();
                changePage(index);
                break;
            case CLOSE_CHAT_ACTIVITY:
                finish();
                break;
            default:
                break;
        }

        // Every event, whether handled above or not, is then passed on to the base class.
        super.onEventMainThread(event);
    }
}
