/*
 * Turns callbacks from the ElralioListener network library into MessageEvent posts on the default
 * EventBus, covering login results, friend presence and requests, text messages and file
 * transfers. Friend-list changes and incoming messages or files are also queued on
 * BaseThread.DB_queue for storage. Send progress and completion update views that CopterUtil's
 * cache holds under keys built from receiver ID + own ID + file name: getSendFileChatKey gives the
 * progress text and getSendImageChatKey gives the error icon. PreferenceUtil keeps a boolean under
 * that image key, and UserOffline and FileSendFinish write opposite values to it. Several
 * callbacks only log or are empty.
 */
package com.app.elralio.copter.listener;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.adapter.ChatAdapter;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.DateUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
import com.elralio.net.ElralioListener;
import com.elralio.net.UserClass;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements five listener interfaces, so login, presence, message, file-transfer and friend
 * callbacks share the same event and cache handling.
 */
public class UserListenerImpl implements ElralioListener.LoginListener, ElralioListener.UserStateListener,
        ElralioListener.MessageListener, ElralioListener.FileTranslateListener, ElralioListener.FriendsListener {
    @Override
    public void UserLogin(UserClass.LoginState loginState, String message) {
        // The event carries the library's message text and the switch only picks its type; a state
        // not listed keeps the type the constructor gave, and the event is still posted.
        MessageEvent event = new MessageEvent(message);
        switch (loginState) {
            case LoginNoUser:
                //用户名不存在
                event.setEventType(EventType.USER_LOGIN_ERROR_NOUSER);
                break;
            case LoginOk:
                //登陆成功
                event.setEventType(EventType.USER_LOGIN_SUCCESS);
                break;
            case LoginDropped:
                //掉线
                event.setEventType(EventType.USER_DROPPED);
                break;
            case LoginPwdError:
                //密码错误
                event.setEventType(EventType.USER_LOGIN_ERROR_PW);
                break;
            case LoginOtherError:
                //登陆验证错误
                event.setEventType(EventType.USER_LOGIN_ERROR_OTHER);
                break;
        }
        EventBus.getDefault().post(event);
    }

    @Override
    public void RefreshFriendListCompleted() {
        //获取朋友列表完成
        refreshFriend();

        LogUtils.d("获取朋友列表");
    }

    @Override
    public void NetError() {
        LogUtils.d("NetError");
    }

    @Override
    public void UserOnline(int i, String s, String s1) {
        LogUtils.d("UserOnline i=" + i + "s=" + s + "s1=" + s1);

        // The presence arguments are only logged; any online change re-broadcasts and re-saves the
        // whole friend list through refreshFriend.
        refreshFriend();
    }

    @Override
    public void UserOffline(int i, String s) {
        LogUtils.d("UserOffline i=" + i + "s=" + s);
        // Every entry of SendFileList is visited. Any entry whose image key still maps to a cached
        // View gets its preference flag set to true and its errorMap entry removed, and a chat
        // refresh is posted.
        if (CopterUtil.newInstance().getElralioNet()
                .SendFileList != null) {
            for (UserClass.FileOBJ fileOBJ : CopterUtil.newInstance().getElralioNet().SendFileList) {
                //如果离线用户有数据传输未停止
                String key = CopterUtil.newInstance().getSendImageChatKey(fileOBJ.RevUserID + CopterUtil.newInstance()
                        .getElralioNet().getMyID() + fileOBJ.Filename);
                Object object = CopterUtil.newInstance().getCache().get(key);
                String index = fileOBJ.FilePath;
                final String userID = fileOBJ.RevUserID;
                if (object != null && object instanceof View) {
                    //出现异常的图片
                    //更新界面
                    EventBus.getDefault().post(new MessageEvent(EventType.NOTIFY_CHAT_DETAIL));
                    //保存设置
                    PreferenceUtil.putBoolean(key, true);
                    ChatAdapter.errorMap.remove(key);
                }
            }
        }
        refreshFriend();
    }

    //刷新朋友列表
    private void refreshFriend() {
        // The friend-list event is posted before the DB request is queued, so subscribers get it
        // even if queueing is interrupted.
        List<UserClass.UserProperty> friendList = CopterUtil.newInstance().getElralioNet()
                .FriendList;
        //发送广播
        EventBus.getDefault().post(new MessageEvent(EventType
                .GET_USER_FRIEND_LIST, friendList));
        //保存到DB
        try {
            // put may wait and throws InterruptedException; that exception is only printed.
            BaseThread.DB_queue
                    .put(new Type(1004, null));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void TextMessage(String s, String s1, String s2) {
        // Per this log format, s is the sender ID, s1 the send time and s2 the text.
        Log.d("TextMessage", String.format("id=%s,time=%s,content=%s", s, s1,
                s2));
        //将消息插入DB中
        try {
            ChatDetailBean chatDetailBean = new ChatDetailBean();
            chatDetailBean.setContent(s2);
            // The time string is read with the pattern yyyy/MM/dd HH:mm:ss. Any exception while
            // building or queueing the record skips both the DB insert and the MESSAGE_RECEIVED
            // post.
            chatDetailBean.setDate(DateUtil.parseDate(s1, "yyyy/MM/dd HH:mm:ss"));
            chatDetailBean.setType(1);
            chatDetailBean.setDetailType(2);
            chatDetailBean.setUserId(s);
            chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet()
                    .getMyID());
            // The same bean object is queued for the DB and posted to the UI.
            BaseThread.DB_queue
                    .put(new Type(1000,
                            chatDetailBean));
            EventBus.getDefault().post(new MessageEvent(EventType
                    .MESSAGE_RECEIVED, chatDetailBean));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void CommandArrival(String s, String s1, String s2) {

    }

    @Override
    public void StartSendFile(int i, UserClass.FileType fileType) {
        Log.d("StartSendFile", "i=" + i + " fileType=" + fileType);
    }

    @Override
    public void FileSendRefused(int FileIndex, String RevUserID,
                                String SendFilename) {
        LogUtils.d("FileSendRefused  FileIndex=" + FileIndex + " RevUserID="
                + RevUserID + " SendFilename=" + SendFilename);
    }

    @Override
    public void FileSendProgress(int i, float FileSendProgress, float Speed) {
        // i is a position in SendFileList, and the name, receiver and keys are all taken from that
        // entry.
        final CopterUtil cp = CopterUtil.newInstance();
        String sendUserID = cp.getElralioNet().getMyID();
        // An index past the end is ignored; with 3 entries, i = 3 fails because 2 >= 3 is false.
        if (cp.getElralioNet().SendFileList.size() - 1 >= i) {
            String revUserId = cp.getElralioNet().SendFileList.get(i).RevUserID;
            String fileName = cp.getElralioNet().SendFileList.get(i).Filename;
            String key = CopterUtil.newInstance().getSendFileChatKey(revUserId + sendUserID + fileName);
            LogUtils.d("Progress key=" + key);
            // The entry under the file key is cast to a TextView that shows the percentage.
            View v = (View) cp.getCache().get(key);
            if (v != null) {
                TextView image_progress = (TextView) v;
                if (image_progress != null) {
                    if (image_progress.getVisibility() != View.VISIBLE) {
                        image_progress.setVisibility(View.VISIBLE);
                    }
                    // Progress is truncated, so 57.8 shows as "57%".
                    image_progress.setText((int) FileSendProgress + "%");
                    // At 100 or more, the cache entry is cleared so later progress calls skip the
                    // view, and the text is hidden.
                    if (FileSendProgress >= 100) {
                        cp.getCache().put(key, null);
                        image_progress.setVisibility(View.GONE);
                    }
                }
            }
            // Each progress call for this transfer hides the error icon cached under the image
            // key.
            key = CopterUtil.newInstance().getSendImageChatKey(revUserId + sendUserID + fileName);
            Object object = CopterUtil.newInstance().getCache().get(key);
            if (object != null && object instanceof View) {
                ImageView iv_error = (ImageView) object;
                //取消显示感叹号
                iv_error.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void FileSendFinish(int Expired_FileIndex, String RevUserID,
                               String SendFilename) {
        // Works from the callback's receiver ID and file name rather than a list index, building
        // the same two keys as FileSendProgress.
        final CopterUtil cp = CopterUtil.newInstance();
        String sendUserID = cp.getElralioNet().getMyID();

        String key = cp.getSendFileChatKey(RevUserID + sendUserID + SendFilename);
        LogUtils.d("FileSendFinish key=" + key);
        View v = (View) cp.getCache().get(key);
        if (v != null) {
            TextView image_progress = (TextView) v;
            if (image_progress != null) {
                image_progress.setText("100%");
                image_progress.setVisibility(View.GONE);
            }
        }
        key = cp.getSendImageChatKey(RevUserID + sendUserID + SendFilename);
        // Clearing the image-key entry means a later UserOffline no longer finds a View for this
        // file and will not set its flag back to true.
        cp.getCache().put(key, null);
        //传输成功也需要保存
        PreferenceUtil.putBoolean(key, false);
        //更新界面
        EventBus.getDefault().post(new MessageEvent(EventType.NOTIFY_CHAT_DETAIL));
    }

    @Override
    public void ReceiveFileConfim(UserClass.FileOBJ fileOBJ) {

        Log.d("ReceiveFileConfim", " fileOBJ=" + fileOBJ);
    }

    @Override
    public void StartRevFile(int i) {
        Log.d("StartRevFile", "StartRevFile i=" + i);
    }

    @Override
    public void FileRevProgress(int i, float FileSendProgress, float Speed) {

        Log.d("FileRevProgress", " i=" + i + " FileSendProgress="
                + FileSendProgress + " Speed=" + Speed);
    }

    @Override
    public void FileRevFinish(int Expired_FileIndex, String SendUserID,
                              String RevFilename) {
        // The record is stamped with the local current time, because this callback carries no send
        // time; the received file name becomes the content.
        final CopterUtil cp = CopterUtil.newInstance();
        String userID = cp.getElralioNet().getMyID();
        String sendUserID = SendUserID;
        String fileName = RevFilename;
        ChatDetailBean chatDetailBean = new ChatDetailBean();
        chatDetailBean.setMyId(userID);
        chatDetailBean.setDate(new Date());
        chatDetailBean.setUserId(sendUserID);
        chatDetailBean.setType(2);
        chatDetailBean.setDetailType(3);
        chatDetailBean.setContent(fileName);
        LogUtils.d("fileName=" + fileName);
        try {
            BaseThread.DB_queue
                    .put(new Type(1000,
                            chatDetailBean));
        } catch (Exception e) {
            e.printStackTrace();
        }
        //更新界面
        EventBus.getDefault().post(new MessageEvent(EventType.IMAGE_REV, chatDetailBean));
    }

    @Override
    public void RequestAddFriend(String s, String s1) {
        // Neither argument is forwarded; the event has no payload.
        EventBus.getDefault().post(new MessageEvent(EventType
                .REQUEST_ADD_FRIEND));
        LogUtils.d("请求添加好友");
    }

    @Override
    public void FriendDel(String id) {
        LogUtils.d("删除 " + id);
    }

    /**
     * 好友拒绝添加
     */
    @Override
    public void RefuseAddFriend(String s, String s1) {
        // Only s1 is forwarded as the payload.
        EventBus.getDefault().post(new MessageEvent(EventType
                .REFUSE_ADD_FRIEND, s1));
        LogUtils.d("对方拒绝添加好友");
    }

    @Override
    public void DelFriendStatus(String id, boolean status) {
        LogUtils.d("删除好友是否成功=" + status);
        // Subscribers read the friend ID and the Boolean result from the keys "id" and "status".
        Map<String, Object> params = new HashMap<>();
        params.put("id", id);
        params.put("status", status);
        EventBus.getDefault().post(new MessageEvent(EventType
                .DELETE_USER_STATUE, params));
    }

    @Override
    public void UserNotExist(String s) {
        LogUtils.d("用户不存在");
    }

    @Override
    public void AddedFriend(String s) {
        LogUtils.d("已经是好友");
        EventBus.getDefault().post(new MessageEvent(EventType.ADDED_FRIEND_SUCCESS, s));
    }
}
