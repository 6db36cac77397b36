/*
 * Lists the friends from getElralioNet().FriendList and handles each tap according to the friend's
 * validation state: pending request, refused request, or open conversation. friends holds the same
 * user objects as FriendList at the last refill. Additions and removals therefore appear only
 * after refreshFriend refills it, while changes to a user object appear after a notify. EventBus
 * events on the main thread refill the list and raise unread badges, which are found in a cache by
 * a key built from the user id. They also report the outcome of friend requests and deletions.
 * Opening a chat stores the friend in ChatActivity2.currentUser and posts CHAT_CHANGE_PAGE with
 * argument 6.
 */
package com.app.elralio.copter.activitys.fragments.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.adapter.ChatFriendListAdapter;
import com.app.elralio.copter.bean.BadgeBean;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.elralio.net.UserClass;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatPortFragment extends BaseFragment implements AdapterView.OnItemLongClickListener {

    @ViewInject(R.id.btn_back)
    Button btn_back;

    @ViewInject(R.id.lv_friend_list)
    ListView lv_friend_list;

    ChatFriendListAdapter friendListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat_prot, container, false);
        ViewUtils.inject(this, view);
        initListView();
        return view;
    }

    /**
     * The list the adapter reads. It must be refilled, not just notified, whenever FriendList
     * gains or loses entries.
     */
    List<UserClass.UserProperty> friends = new ArrayList<>();

    private void initListView() {
        friends.clear();
        friends.addAll(CopterUtil.newInstance().getElralioNet().FriendList);
        friendListAdapter = new ChatFriendListAdapter(friends, getActivity());
        lv_friend_list.setAdapter(friendListAdapter);
        lv_friend_list.setOnItemLongClickListener(this);
        // Icons are requested only while ChatActivity2 holds none, so recreating the view does not
        // fetch them again.
        if (ChatActivity2.userIcos == null) {
            cu.getFriendsIcon();
        }
        if (ChatActivity2.myIcon == null) {
            cu.getMyIcon(UserBean.getUser().getSimpleId());
        }
        friendListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @OnClick({R.id.btn_back})
    public void OnClickEvent(View view) {
        // The base handler runs first, and then the back button posts CLOSE_CHAT_ACTIVITY.
        super.OnClickEvent(view);
        switch (view.getId()) {
            case R.id.btn_back:
                EventBus.getDefault().post(new MessageEvent(EventType.CLOSE_CHAT_ACTIVITY));
                break;
        }
    }

    @OnItemClick(R.id.lv_friend_list)
    public void itemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The user comes from the row view's tag, not from position or the friends list.
        final UserClass.UserProperty user = (UserClass.UserProperty) view.getTag();
        // For a pending request, the positive button carries the say_no label and refuses. The
        // negative button carries say_yes and calls AddFriend. Both dialogs are built on every
        // tap, but the validation check below shows at most one.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.A_New_Friend_text))
                .setMessage(
                        String.format(getString(R.string.wants_to_be_friends_with_you_text),
                                user.getUserNick()))
                .setPositiveButton(getString(R.string.say_no_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cu.getElralioNet().RefuseAddFriend(user.getUserID());
                                // Marks the user as refused (2), so a later tap on this user takes
                                // the refused-notice branch. If the user is listed, the entry
                                // equal to a UserProperty made from the same id is removed and
                                // this object is appended.
                                user.setUserValidate(2);
                                if (cu.getElralioNet().FriendList.contains(user)) {
                                    cu.getElralioNet().FriendList.remove(new UserClass.UserProperty(user.getUserID()));
                                    cu.getElralioNet().FriendList.add(user);
                                }
                                friendListAdapter.notifyDataSetChanged();
                            }
                        }
                ).setNegativeButton(getString(R.string.say_yes_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cu.getElralioNet().AddFriend(user.getUserID());
                            }
                        }
                ).create();
        AlertDialog RefuseDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.A_New_Friend_text))
                .setMessage(
                        getString(R.string.Your_friend_invitation_has_been_turned_down_text))
                .setPositiveButton(getString(R.string.dialog_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the notice removes this user from FriendList, and the
                                // adapter is then notified.
                                if (cu.getElralioNet().FriendList.contains(user)) {
                                    cu.getElralioNet().FriendList.remove(user);
                                }
                                friendListAdapter.notifyDataSetChanged();
                            }
                        }
                ).create();

        // Looked up on every tap but used only in the last branch below.
        TextView badge_view = (TextView) CopterUtil.newInstance().getCache().get(CopterUtil.newInstance().getDraggableFlagViewKey(user.getUserID()));
        // Validate 1 opens the request dialog, 2 opens the refused notice, and any other value
        // opens the chat.
        if (user.getUserValidate() == 1) {
            dialog.show();
        } else if (user.getUserValidate() == 2) {
            RefuseDialog.show();
        } else {
            // Resetting the text to "1" works with the MESSAGE_RECEIVED case, which makes a hidden
            // badge visible without incrementing it. The next message therefore shows 1, and the
            // one after shows 2.
            badge_view.setText("1");//清除数字
            badge_view.setVisibility(View.GONE);
            ChatActivity2.currentUser = user;

            EventBus.getDefault().post(new MessageEvent(EventType.CHAT_CHANGE_PAGE, Integer.valueOf(6)));
            // Once the chat is opened, its unread entry in badgeBeans is dropped by user id.
            ChatActivity2.badgeBeans.remove(user.getUserID());//当已经进入这个页面过后，就不需要提示页面有多少未读信息了。
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        //删除用户
        final UserClass.UserProperty user = (UserClass.UserProperty) view.getTag();
        // A long press on a row with no tag, or on the user with id "50000", shows no dialog. The
        // press is still consumed, because true is returned either way.
        if (user != null && !StringUtil.equals(user.getUserID(), "50000")) {

            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.dialog_Prompt))
                    .setMessage(
                            String.format(getString(R.string.Do_you_really_wants_to_delete_text),
                                    user.getUserNick()))
                    .setPositiveButton(getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }
                    )
                    .setNegativeButton(getString(R.string.say_delete_text),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // DelFriend is called only while logged in. The
                                    // DELETE_USER_STATUE case below shows the success or failure
                                    // toast and refills the list.
                                    if (cu.getElralioNet() != null && cu.getElralioNet().isLogin()) {
                                        cu.getElralioNet().DelFriend(user.getUserID());
                                    }
                                }
                            }
                    ).show();
        }
        return true;
    }

    private void refreshFriend() {
        // Refilling rather than only notifying is what makes additions and removals in FriendList
        // visible.
        friends.clear();
        friends.addAll(CopterUtil.newInstance().getElralioNet().FriendList);
        friendListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case GET_USER_FRIEND_LIST:
                refreshFriend();
                break;
            case MESSAGE_RECEIVED:
                ChatDetailBean chatDetailBean1 = (ChatDetailBean) event.getArgs();

                TextView badge_view = (TextView) CopterUtil.newInstance().getCache().get(CopterUtil.newInstance().getDraggableFlagViewKey(chatDetailBean1.getUserId()));
                // Nothing happens if no badge view was cached for the sender. A visible badge's
                // text is parsed as an int and incremented, so "3" becomes "4".
                if (badge_view != null) {
                    if (badge_view.getVisibility() == View.VISIBLE) {
                        String index = badge_view.getText().toString();
                        badge_view.setText("" + (Integer.parseInt(index) + 1));
                    } else {
                        badge_view.setVisibility(View.VISIBLE);
                    }
                    // Records the shown count text against the sender's id in
                    // ChatActivity2.badgeBeans. Opening that chat removes the entry again.
                    ChatActivity2.badgeBeans.put(chatDetailBean1.getUserId(), new BadgeBean(chatDetailBean1.getUser(), badge_view.getText().toString()));
                }
                break;
            case IMAGE_REV:
                // Counts images the same way as messages, but badgeBeans is not updated for them.
                ChatDetailBean chatDetailBean23 = (ChatDetailBean) event.getArgs();
                TextView badge_view2 = (TextView) CopterUtil.newInstance().getCache().get(CopterUtil.newInstance().getDraggableFlagViewKey(chatDetailBean23.getUserId()));
                if (badge_view2 != null) {
                    if (badge_view2.getVisibility() == View.VISIBLE) {
                        String index1 = badge_view2.getText().toString();
                        badge_view2.setText("" + (Integer.parseInt(index1) + 1));
                    } else {
                        badge_view2.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case DELETE_USER_STATUE:
                @SuppressWarnings("unchecked")
                Map<String, Object> status = (Map<String, Object>) event.getArgs();
                // Only a map with exactly two entries is handled. A missing or false "status"
                // value counts as failure.
                if (status != null && status.size() == 2) {
                    String s = (String) status.get("id");
                    Boolean bStatus = (Boolean) status.get("status");
                    if (bStatus != null && bStatus.booleanValue()) {
                        String str = getString(R.string.del_friend_success_text);
                        ToastUtil.showLongToast(getActivity(), str);
                    } else {
                        String str = getString(R.string.del_friend_failed_text);
                        ToastUtil.showLongToast(getActivity(), str);
                    }
                    refreshFriend();
                }
                break;
            case REQUEST_ADD_FRIEND:
                friendListAdapter.notifyDataSetChanged();
                break;
            case REFUSE_ADD_FRIEND:
                String nick = (String) event.getArgs();
                LogUtils.d(nick + " 拒绝添加好友");
                refreshFriend();
                ToastUtil.showLongToast(getActivity(), String.format(getString(R.string.refused_to_add_friends_text), nick));
                break;
            case ADDED_FRIEND_SUCCESS:
                String id = (String) event.getArgs();
                // First marks the matching friend as accepted and shows a toast, then refills the
                // list from FriendList.
                refreshFriend(id);
                refreshFriend();
                break;

        }
        super.onEventMainThread(event);
    }

    private void refreshFriend(String id) {
        // Only the first user with a matching id is updated. If none matches, no toast appears,
        // but the adapter is still notified.
        for (UserClass.UserProperty user : cu.getElralioNet().FriendList) {
            if (StringUtil.equals(user.getUserID(), id)) {
                user.setUserValidate(0);
                ToastUtil.showLongToast(getActivity(), String.format(getString(R.string.add_friends_success_text), user.getUserNick()));
                break;
            }
        }
        friendListAdapter.notifyDataSetChanged();
    }

}
