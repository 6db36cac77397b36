/*
 * Runs a one-to-one chat with the friend held in ChatActivity2.currentUser. onCreate asks
 * CopterUtil for that friend's chat record, and a GET_USER_CHAT_RECORD event then replaces the
 * contents of chatDetailBeanList, the list that ChatAdapter draws. Text and pictures are sent
 * through CopterUtil or its net object, appended to that same list, queued on BaseThread.DB_queue
 * as Type(1000, bean), and followed by a SCROLLVIEW_SCROLL_TO_BOTTOM event. Incoming
 * MESSAGE_RECEIVED and IMAGE_REV events are added only when compareUser matches them to the
 * friend. Pictures come from an intent extra at start or from the system gallery picker.
 */
package com.app.elralio.copter.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.adapter.ChatAdapter;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.elralio.net.UserClass;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Chat screen for the friend chosen in the chat's friend list (ChatActivity2.currentUser); lists
 * text and picture messages and sends new ones.
 */
public class ChatPortActivity extends BaseActivity {

	@ViewInject(R.id.btn_back)
	Button btn_back;

	@ViewInject(R.id.user_name)
	TextView tv_userName;

	@ViewInject(R.id.send_content)
	EditText et_send_content;

	@ViewInject(R.id.btn_send)
	Button btn_send;

	@ViewInject(R.id.lv_chatDetail)
	ListView lv_chatDetail;

	@ViewInject(R.id.btn_pick_image)
	Button btn_pick_image;

	/**
	 * Built lazily by getAdapter when initChatDetailListView runs in onCreate; the send and event
	 * paths call it directly and depend on that having happened.
	 */
	ChatAdapter chatAdapter = null;
	UserClass.UserProperty friend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_page);
		// Injection must follow setContentView and come before initView, which writes to the
		// injected title view.
		ViewUtils.inject(this);
		// The friend chosen in the chat's friend list (nothing puts one in the cache under
		// "current_chat_friend"). Read before initView so the title shows the friend's nick; a null
		// here closes the screen right after setup.
		friend = ChatActivity2.currentUser;
		initView();
		initChatDetailListView();
		// 初始化聊天记录
		if (friend == null) {
			ToastUtil.showLongToast(this, getString(R.string.pls_select_contact_then_send_pic_text));
			finish();
		} else {
			CopterUtil.newInstance().getChatRecord(friend.getUserID());
			// A non-blank "picturePath" extra is sent as soon as the screen opens, after the
			// record request, and goes through the same online check as a picked picture.
			Bundle resultExtras = getIntent().getExtras();
			if (resultExtras != null) {
				final String picturePath = getIntent().getExtras().getString(
						"picturePath");
				if (!StringUtil.isBlank(picturePath)) {
					sendImage(picturePath);
				}
			}

		}
	}

	private void initChatDetailListView() {

		lv_chatDetail.setAdapter(getAdapter());

	}

	/**
	 * Shared with ChatAdapter; each direct change here is followed by notifyDataSetChanged so the
	 * ListView redraws.
	 */
	List<ChatDetailBean> chatDetailBeanList = new ArrayList<ChatDetailBean>();

	private BaseAdapter getAdapter() {
		if (chatAdapter == null) {
			chatAdapter = new ChatAdapter(this, chatDetailBeanList);
		}
		return chatAdapter;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Turning to landscape finishes this screen; other configuration changes only reach the
		// superclass.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			finish();
		}
	}

	private void initView() {
		if (friend != null) {
			tv_userName.setText(friend.getUserNick());
		}
	}

	private void initAdapter() {

	}

	@Override
	@OnClick({ R.id.btn_back, R.id.btn_send, R.id.btn_pick_image })
	public void OnClickEvent(View view) {
		switch (view.getId()) {
		case R.id.btn_back:
			finish();
			// Clearing the shared selection means a later launch without a new choice shows the
			// select-contact toast and closes.
			ChatActivity2.currentUser = null;
			break;
		case R.id.btn_send:
			sendMessage();
			break;
		case R.id.btn_pick_image:
			pickImage();
			break;

		default:
			break;
		}
	}

	/**
	 * 选择图片发送
	 */
	private void pickImage() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// Request code 1000 is the one onActivityResult checks, so the two must change together.
		startActivityForResult(intent, 1000);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling, another request code, or a null data intent all fall through to the cancel
		// toast.
		if (requestCode == 1000
				&& resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			// 外接图片
			String picturePath = CopterUtil.newInstance().getUriPath(
					selectedImage);
			sendImage(picturePath);
		} else {
			ToastUtil.showLongToast(this, getString(R.string.send_image_cancle_text));
		}
	}

	private void sendImage(String picturePath) {
		// If the friend is offline, nothing is sent, listed or stored; only a toast shows. The
		// bean keeps the local file path as its content, with detail type 3 and type 5, where a
		// text message uses 4 and 2.
		if (friend.isUserOnline()) {
			CopterUtil.newInstance().getElralioNet()
					.SendPicture(friend.getUserID(), picturePath);
			ChatDetailBean chatDetailBean = new ChatDetailBean();
			chatDetailBean.setContent(picturePath);
			chatDetailBean.setDetailType(3);
			chatDetailBean.setType(5);
			chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet()
					.getMyID());
			chatDetailBean.setUserId(friend.getUserID());
			chatDetailBean.setDate(new Date());
			chatDetailBeanList.add(chatDetailBean);
			chatAdapter.notifyDataSetChanged();
			try {
				// A failure to queue the record is only printed; the picture is already in the
				// list.
				BaseThread.DB_queue.put(new Type(1000,
						chatDetailBean));
			} catch (Exception e) {
				e.printStackTrace();
			}
			EventBus.getDefault().post(
					new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
		} else {
			ToastUtil.showLongToast(this, getString(R.string.send_image_user_offline_text));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
		switch (event.getEventType()) {
		case MESSAGE_RECEIVED:
			ChatDetailBean chatDetailBean = (ChatDetailBean) event.getArgs();
			// Messages whose user does not match the friend are not added to this screen.
			if (CopterUtil.newInstance().compareUser(chatDetailBean.getUser(),
					friend)) {
				chatAdapter.addItem(chatDetailBean);
			}
			break;
		case IMAGE_REV:
			chatDetailBean = (ChatDetailBean) event.getArgs();
			if (CopterUtil.newInstance().compareUser(chatDetailBean.getUser(),
					friend)) {

				CopterUtil
						.newInstance()
						.getRevFileChatKey(
								chatDetailBean.getUserId());
				final String filePath = CopterUtil.newInstance()
						.getRevFileDir()
						+ chatDetailBean.getContent();

				chatDetailBeanList.add(chatDetailBean);
				chatAdapter.notifyDataSetChanged();

			}
			break;
		case GET_USER_CHAT_RECORD:
			// The record replaces the list instead of merging with it, and a null or empty record
			// leaves it empty. setSelection then jumps to the last row, at index count minus one,
			// e.g. 9 for ten messages.
			chatDetailBeanList.clear();
			List<ChatDetailBean> chatRecords = (List<ChatDetailBean>) event
					.getArgs();
			if (chatRecords != null && chatRecords.size() > 0) {
				chatDetailBeanList.addAll(chatRecords);
			}
			chatAdapter.notifyDataSetChanged();
			lv_chatDetail.setSelection(chatAdapter.getCount() - 1);
			break;
		case SCROLLVIEW_SCROLL_TO_BOTTOM:
			LogUtils.d("SCROLLVIEW_SCROLL_TO_BOTTOM");
			break;
		}
		// Every event, whether handled above or not, is then passed on to BaseActivity.
		super.onEventMainThread(event);
	}

	/**
	 * 发送文字消息
	 */
	private void sendMessage() {
		String content = et_send_content.getText().toString();
		// Only an empty string is refused; whitespace-only text is still sent.
		if (TextUtils.isEmpty(content)) {
			ToastUtil.showLongToast(this, getString(R.string.content_can_not_be_null_text));
		} else {
			boolean flag = CopterUtil.newInstance().sendMessage(content, friend);
			// When sendMessage reports false, nothing is listed or stored and only the failure
			// toast appears.
			if (flag) {
				String myId = CopterUtil.newInstance().getElralioNet().getMyID();
				ChatDetailBean chatDetailBean = new ChatDetailBean(myId,
						friend.getUserID(), content, new Date(), 4,
						2);
				// insert to db
				try {
					BaseThread.DB_queue
							.put(new Type(1000,
									chatDetailBean));
				} catch (Exception e) {
					e.printStackTrace();
				}
				chatAdapter.addItem(chatDetailBean);
				// The input is cleared only after a successful send, so after a failure the text
				// stays in the box.
				et_send_content.setText(getString(R.string.empty_text));
				EventBus.getDefault().post(
						new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
			} else {
				ToastUtil.showLongToast(this, getString(R.string.send_content_failed_text));
			}
		}
	}
}
