/*
 * Shows the conversation with the contact held in the static ChatActivity2.currentUser and sends
 * text and picked images to that contact. onCreateView inflates the layout and binds the annotated
 * fields and the click handler through xUtils, then initView sets the title and asks for the
 * stored chat record. EventBus events, delivered on the main thread, append messages from the
 * current contact, replace the history when a record arrives, or refresh the list. Sent messages
 * are appended locally only when the text send reports success, or when the contact is online for
 * images. chatDetailBeanList is the list handed to the adapter, so local sends and event handlers
 * both change what the list shows.
 */
package com.app.elralio.copter.activitys.fragments.chat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.adapter.ChatAdapter;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatPortContentFragment extends BaseFragment {

    @ViewInject(R.id.btn_back)
    Button btn_back;

    @ViewInject(R.id.lv_chatDetail)
    ListView lv_chatDetail;

    @ViewInject(R.id.send_content)
    EditText et_send_content;

    @ViewInject(R.id.btn_send)
    Button btn_send;

    @ViewInject(R.id.user_name)
    TextView tv_userName;

    @ViewInject(R.id.btn_pick_image)
    Button btn_pick_image;

    /**
     * Created lazily by getAdapter over chatDetailBeanList. The event handlers call it directly,
     * so they need onCreateView to have run first.
     */
    ChatAdapter chatAdapter = null;
    List<ChatDetailBean> chatDetailBeanList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_chat_content, container, false);
        // Injection must come before initView, because tv_userName and lv_chatDetail are only set
        // by it.
        ViewUtils.inject(this, view);
        initView();
        return view;
    }

    private void initView() {
        // With no contact chosen, the title is left unchanged and the empty list is still
        // attached. A toast then asks for a contact instead of loading any history.
        if (ChatActivity2.currentUser != null) {
            tv_userName.setText(ChatActivity2.currentUser.getUserNick());
        }
        initChatDetailListView();
        if (ChatActivity2.currentUser == null) {
            ToastUtil.showLongToast(getActivity(),getString(R.string.pls_select_contact_then_send_pic_text));
        } else {
            // Only requests the record. The list is filled by the GET_USER_CHAT_RECORD case of
            // onEventMainThread.
            CopterUtil.newInstance().getChatRecord(ChatActivity2.currentUser.getUserID());
        }
    }

    private void initChatDetailListView() {
        lv_chatDetail.setAdapter(getAdapter());
    }

    private BaseAdapter getAdapter() {
        if (chatAdapter == null) {
            chatAdapter = new ChatAdapter(getActivity(), chatDetailBeanList);
        }
        return chatAdapter;
    }

    private void updateCurrentUser() {
        // When no friend matches, indexOf returns -1 and get throws. The exception is only logged,
        // and currentUser keeps its old value.
        int index = cu.getElralioNet().FriendList.indexOf(ChatActivity2.currentUser);
        try {
            ChatActivity2.currentUser = cu.getElralioNet().FriendList.get(index);
        } catch (Exception e) {
            LogUtils.d(e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @OnClick({R.id.btn_back, R.id.btn_send, R.id.btn_pick_image})
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                // Clears the selected contact before posting CHAT_CHANGE_PAGE with argument 5 to
                // whichever subscriber handles page changes.
                ChatActivity2.currentUser = null;
                EventBus.getDefault().post(new MessageEvent(EventType.CHAT_CHANGE_PAGE, Integer.valueOf(5)));
                break;
            case R.id.btn_send:
                sendMessage();
                break;
            case R.id.btn_pick_image:
                pickImage();
                break;
        }
    }

    private void pickImage() {
        // ACTION_PICK on the external images collection opens an image picker. 1000 is the request
        // code that onActivityResult checks.
        Intent i = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK. Only that result for request 1000 with non-null data turns the
        // returned content URI into a file path and sends it; any other result shows the cancelled
        // toast.
        if (requestCode == 1000 && resultCode == -1 &&
                null != data) {
            Uri selectedImage = data.getData();
            String picturePath = CopterUtil.newInstance().getUriPath(selectedImage);
            sendImage(picturePath);
        } else {
            ToastUtil.showLongToast(getActivity(), getString(R.string.send_image_cancle_text));
        }
    }


    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case MESSAGE_RECEIVED:
                ChatDetailBean chatDetailBean = (ChatDetailBean) event.getArgs();
                // Messages from other contacts are ignored here. Only those whose user matches the
                // open contact are appended.
                if (CopterUtil.newInstance().compareUser(chatDetailBean.getUser(), ChatActivity2.currentUser)) {
                    chatAdapter.addItem(chatDetailBean);
                }
                break;
            case IMAGE_REV:
                //接收到图片，用户现在正在聊天中，刷新界面
                ChatDetailBean chatDetailBean1 = (ChatDetailBean) event.getArgs();
                if (CopterUtil.newInstance().compareUser(chatDetailBean1.getUser(), ChatActivity2.currentUser)) {
                    chatAdapter.addItem(chatDetailBean1);
                }
                break;
            case GET_USER_CHAT_RECORD:
                // Clearing first makes the record replace the history instead of adding to it. A
                // null or empty record leaves the list empty.
                chatDetailBeanList.clear();
                List<ChatDetailBean> chatRecords = (List<ChatDetailBean>) event.getArgs();
                if (chatRecords != null && chatRecords.size() > 0) {
                    chatDetailBeanList.addAll(chatRecords);
                }
                chatAdapter.notifyDataSetChanged();
                // Jumps to the newest row. For example, 12 records give a count of 12 and select
                // row 11.
                lv_chatDetail.setSelection(chatAdapter.getCount() - 1);
                break;
            case SCROLLVIEW_SCROLL_TO_BOTTOM:
                LogUtils.d("SCROLLVIEW_SCROLL_TO_BOTTOM");
                break;
            case NOTIFY_CHAT_DETAIL:
                chatAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
        super.onEventMainThread(event);
    }

    /**
     * 发送图片消息 发送数据库的队列
     *
     * @param picturePath
     */
    private void sendImage(String picturePath) {
        // Refreshing currentUser first makes the online check below read the friend list's entry
        // for this contact.
        updateCurrentUser();
        if (ChatActivity2.currentUser == null) {
            ToastUtil.showLongToast(getActivity(), getString(R.string.pls_select_contact_then_send_pic_text));
            return;
        }
        if (ChatActivity2.currentUser.isUserOnline()) {
            LogUtils.d("picturePath=" + picturePath);
            String fileKey = null;
            // fileKey is the name after the last slash, so "/sdcard/DCIM/a.jpg" gives "a.jpg".
            // With no slash it stays null.
            if (picturePath.indexOf("/") != -1) {
                fileKey = picturePath.substring(picturePath.lastIndexOf("/") + 1, picturePath.length());
                LogUtils.d("fileKey=" + fileKey);
            }
            // Combining contact id, own id and file name maps the same picture to the same contact
            // onto one cache entry. If that entry exists, a sending toast appears and no second
            // bubble is added.
            String key = cu.getSendImageChatKey(ChatActivity2.currentUser.getUserID() + cu.getElralioNet().getMyID() + fileKey);
            if (cu.getCache().get(key) != null) {
                ToastUtil.showLongToast(getActivity(), getString(R.string.image_sending_text));
            } else {
                ChatDetailBean chatDetailBean = new ChatDetailBean();
                chatDetailBean.setContent(picturePath);
                chatDetailBean.setDetailType(3);
                chatDetailBean.setType(5);//消息类型，发送方的消息
                chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
                chatDetailBean.setUserId(ChatActivity2.currentUser.getUserID());
                chatDetailBean.setDate(new Date());
                // The bubble goes straight into the adapter's list and is shown before anything is
                // queued for the database.
                chatDetailBeanList.add(chatDetailBean);
                chatAdapter.notifyDataSetChanged();

                String key1 = cu.getSendImageChatKey(ChatActivity2.currentUser.getUserID() + cu.getElralioNet().getMyID() + fileKey);
                PreferenceUtil.putBoolean(key1, true);
                try {
                    // Any failure to queue is only printed, so the bubble stays on screen either
                    // way.
                    BaseThread.DB_queue.put(new Type(1000, chatDetailBean));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
            }
            // Runs whether or not the cache entry existed. Only the online check decides whether
            // the picture is sent.
            CopterUtil.newInstance().getElralioNet().SendPicture(ChatActivity2.currentUser.getUserID(), picturePath);
        } else {
            ToastUtil.showLongToast(getActivity(),getString(R.string.send_image_user_offline_text));
        }
    }

    private void sendMessage() {
        String content = et_send_content.getText().toString();
        // TextUtils.isEmpty also treats null as empty, so nothing is sent in either case.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showLongToast(getActivity(), getString(R.string.content_can_not_be_null_text));
        } else {
            boolean flag = CopterUtil.newInstance().sendMessage(content, ChatActivity2.currentUser);
            // The bubble is added and the field cleared only when sendMessage returns true. On
            // false the typed text stays in the field.
            if (flag) {
                String myId = CopterUtil.newInstance().getElralioNet().getMyID();
                ChatDetailBean chatDetailBean = new ChatDetailBean(myId, ChatActivity2.currentUser.getUserID(), content, new Date(), 4, 2);
                chatAdapter.addItem(chatDetailBean);
                et_send_content.setText(getString(R.string.empty_text));
                EventBus.getDefault().post(new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
            } else {
                ToastUtil.showLongToast(getActivity(), getString(R.string.send_content_failed_text));
            }
        }

    }

}
