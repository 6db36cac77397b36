/*
 * Landscape chat screen with the friend list on one side and the conversation with the selected
 * friend on the other. The selected friend lives in the static ChatActivity2.currentUser: item
 * clicks set it, and sending, image picking and incoming events read it. Friends are copied from
 * the network object's FriendList into friends, and the copy is made again whenever an EventBus
 * event reports a change. Chat history is requested through getChatRecord and applied when a
 * GET_USER_CHAT_RECORD event arrives. Incoming messages for friends other than the open one only
 * bump a badge view looked up in the CopterUtil cache.
 */
package com.app.elralio.copter.activitys.fragments.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.ProfileActivity;
import com.app.elralio.copter.activitys.SearchFriendActivity;
import com.app.elralio.copter.activitys.fragments.base.BaseFragment;
import com.app.elralio.copter.adapter.ChatAdapter;
import com.app.elralio.copter.adapter.ChatFriendListAdapter;
import com.app.elralio.copter.bean.BadgeBean;
import com.app.elralio.copter.bean.ChatDetailBean;
import com.app.elralio.copter.bean.UserBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.event.EventType;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PreferenceUtil;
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
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ChatLandFragment extends BaseFragment implements
		AdapterView.OnItemLongClickListener
{
	@ViewInject(R.id.btn_back)
	Button btn_back;

	@ViewInject(R.id.btn_add_friend)
	TextView btn_add_friend;

	@ViewInject(R.id.btn_contact)
	TextView btn_contact;

	@ViewInject(R.id.btn_recent_contact)
	TextView btn_recent_contact;

	@ViewInject(R.id.lv_friend_list)
	ListView lv_friend_list;

	@ViewInject(R.id.btn_pick_image)
	Button btn_pick_image;

	@ViewInject(R.id.btn_send)
	Button btn_send;

	@ViewInject(R.id.tv_content)
	EditText tv_content;

	@ViewInject(R.id.chat_layout)
	LinearLayout chat_layout;

	@ViewInject(R.id.lv_chatDetail)
	ListView lv_chatDetail;

	@ViewInject(R.id.rlGuide6)
	private RelativeLayout rlGuide6;

	/**
	 * Copy of the network FriendList that backs friendListAdapter. It is refreshed with clear plus
	 * addAll rather than replaced, so the adapter keeps the same list object.
	 */
	List<UserClass.UserProperty> friends = new ArrayList<UserClass.UserProperty>();

	ChatFriendListAdapter friendListAdapter;
	ChatAdapter chatAdapter = null;

	/**
	 * Backing list handed to chatAdapter; clearing it and notifying empties the conversation view.
	 */
	List<ChatDetailBean> chatDetailBeanList = new ArrayList<ChatDetailBean>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.activity_chat_land, container,
				false);
		// Views must be injected before the init methods run, because those methods dereference
		// lv_friend_list, lv_chatDetail and tv_content.
		ViewUtils.inject(this, view);
		initListView();

		initChatDetailListView();
		return view;
	}

	private void initListView()
	{
		friends.clear();
		friends.addAll(CopterUtil.newInstance().getElralioNet().FriendList);

		friendListAdapter = new ChatFriendListAdapter(friends, getActivity());

		lv_friend_list.setAdapter(friendListAdapter);
		lv_friend_list.setOnItemLongClickListener(this);

		// Icons are cached in static fields on ChatActivity2 and are requested only while those
		// fields are still null.
		if (ChatActivity2.userIcos == null)
		{
			cu.getFriendsIcon();
		}
		if (ChatActivity2.myIcon == null)
		{
			cu.getMyIcon(UserBean.getUser().getSimpleId());
		}

		friendListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	@OnClick({ R.id.ivGuide6, R.id.btn_add_friend, R.id.btn_contact,
			R.id.btn_recent_contact, R.id.btn_back, R.id.btn_pick_image,
			R.id.btn_send, R.id.btnProfile, R.id.ibSkip6 })
	public void OnClickEvent(View v)
	{
		super.OnClickEvent(v);
		switch (v.getId())
		{
		case R.id.btn_back:
			// Closing is requested by posting CLOSE_CHAT_ACTIVITY on the EventBus rather than by
			// acting on the activity directly.
			EventBus.getDefault().post(
					new MessageEvent(EventType.CLOSE_CHAT_ACTIVITY));
			break;
		case R.id.btn_add_friend:
			startActivity(new Intent(getActivity(), SearchFriendActivity.class));
			break;
		case R.id.ivGuide6:
			// Dismissing the guide overlay stores step 8, so onResume, which shows it only at step
			// 7, stops showing it.
			rlGuide6.setVisibility(View.GONE);
			PreferenceUtil.putInt("prefrenceGuideStep", 8);
			// no break: also opens the profile
		case R.id.btnProfile:
			startActivity(new Intent(getActivity(), ProfileActivity.class));
			EventBus.getDefault().post(
					new MessageEvent(EventType.CLOSE_CHAT_ACTIVITY));
			break;
		case R.id.btn_pick_image:
			pickImage();
			break;
		case R.id.btn_send:
			sendMessage();
			break;
		case R.id.ibSkip6:
			// Same dismissal as ivGuide6, but it opens no profile and simply runs on into default.
			rlGuide6.setVisibility(View.GONE);
			PreferenceUtil.putInt("prefrenceGuideStep", 8);
		default:
			break;
		}
	}

	/**
	 * Adds the typed text to the conversation, clears the input, sends the text to currentUser and
	 * moves that friend up via topUser. currentUser is first refreshed from FriendList. Empty text
	 * gives a toast; when no friend is selected, nothing happens at all.
	 */
	private void sendMessage()
	{
		String content = tv_content.getText().toString();
		updateCurrentUser();
		if (TextUtils.isEmpty(content))
		{
			ToastUtil.showLongToast(getActivity(),
					getString(R.string.content_can_not_be_null_text));
		}
		else if (ChatActivity2.currentUser != null)
		{
			ChatDetailBean chatDetailBean = new ChatDetailBean();
			chatDetailBean.setContent(content);
			chatDetailBean.setType(4);
			chatDetailBean.setDate(new Date());
			chatDetailBean
					.setUserId(ChatActivity2.currentUser.getUserID());
			chatAdapter.addItem(chatDetailBean);
			tv_content.setText(getString(R.string.empty_text));
			CopterUtil.newInstance().sendMessage(content,
					ChatActivity2.currentUser);
			CopterUtil.newInstance().topUser(
					ChatActivity2.currentUser);

		}

	}

	/**
	 * Branches on the tapped friend's validate state: 1 shows the pending-request dialog, 2 shows
	 * the refused notice, and any other value opens that chat. The user comes from the row view's
	 * tag, not from friends at the given position.
	 */
	@OnItemClick(R.id.lv_friend_list)
	public void itemClick(AdapterView<?> parent, View view, int position, long id)
	{
		final UserClass.UserProperty user = (UserClass.UserProperty) view.getTag();
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.A_New_Friend_text))
				.setMessage(
						String.format(
								getString(R.string.wants_to_be_friends_with_you_text),
								user.getUserNick()))
				.setPositiveButton(getString(R.string.say_no_text),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// The positive button refuses the request. It notifies the
								// network, marks the user 2 so the next tap shows RefuseDialog,
								// and swaps the FriendList entry for this updated object when one
								// is present.
								cu.getElralioNet().RefuseAddFriend(
										user.getUserID());
								user.setUserValidate(2);
								if (cu.getElralioNet().FriendList.contains(user))
								{
									cu.getElralioNet().FriendList
											.remove(new UserClass.UserProperty(user
													.getUserID()));
									cu.getElralioNet().FriendList.add(user);

								}
								friendListAdapter.notifyDataSetChanged();
							}
						})
				.setNegativeButton(getString(R.string.say_yes_text),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Accepting changes no local state here; the ADDED_FRIEND_SUCCESS
								// handler is what later sets the validate state to 0.
								cu.getElralioNet().AddFriend(user.getUserID());
							}
						}).create();

		AlertDialog RefuseDialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.A_New_Friend_text))
				.setMessage(
						getString(R.string.Your_friend_invitation_has_been_turned_down_text))
				.setPositiveButton(getString(R.string.dialog_confirm),
						new DialogInterface.OnClickListener()
						{

							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Acknowledging a refusal removes the user from FriendList and
								// copies the list into the adapter again.
								if (cu.getElralioNet().FriendList.contains(user))
								{
									cu.getElralioNet().FriendList.remove(user);
								}
								refreshFriend();
							}
						}).create();

		TextView badge_view = (TextView) CopterUtil.newInstance().getCache().get(
				CopterUtil.newInstance().getDraggableFlagViewKey(user.getUserID()));
		if (user.getUserValidate() == 1)
		{
			dialog.show();
		}
		else if (user.getUserValidate() == 2)
		{
			RefuseDialog.show();
		}
		else
		{
			// Opening a chat clears the old conversation first, then puts the friend in the input
			// hint and tag, makes them currentUser and requests their history, which arrives later
			// as GET_USER_CHAT_RECORD.
			chatDetailBeanList.clear();
			chatAdapter.notifyDataSetChanged();
			tv_content.setHint("@"+user.getUserNick());
			tv_content.setTag(user);
			ChatActivity2.currentUser = user;
			CopterUtil.newInstance()
					.getChatRecord(user.getUserID());
			// The badge is hidden with its text reset to 1. When a later message makes it visible
			// again, its count therefore restarts from 1, and the matching badgeBeans entry is
			// dropped too.
			badge_view.setText("1");
			badge_view.setVisibility(View.GONE);

			ChatActivity2.badgeBeans.remove(user.getUserID());

		}

	}

	/**
	 * Requires a selected friend. The activity is locked to landscape while the gallery picker is
	 * open, and onActivityResult sets it back to sensor orientation on every outcome.
	 */
	private void pickImage()
	{

		if (ChatActivity2.currentUser == null)
		{
			ToastUtil
					.showLongToast(
							getActivity(),
							getString(R.string.pls_select_contact_then_send_pic_text));
		}
		else
		{
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			Intent i = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);
		}

	}

	/**
	 * Replaces currentUser with the element that FriendList considers equal to it, so details such
	 * as online state come from the latest list. If nothing matches, indexOf gives -1 and get(-1)
	 * throws; the exception is only logged and currentUser stays as it was.
	 */
	private void updateCurrentUser()
	{
		int index = cu.getElralioNet().FriendList
				.indexOf(ChatActivity2.currentUser);
		try
		{
			ChatActivity2.currentUser = cu.getElralioNet().FriendList
					.get(index);

		}
		catch (Exception e)
		{
			LogUtils.d(e.getMessage());
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful pick that carries data is processed; every other result, including a
		// cancel, shows the cancel toast.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
				&& null != data)
		{
			Uri selectedImage = data.getData();
			String picturePath = CopterUtil
					.newInstance().getUriPath(selectedImage);
			String fileKey = null;
			updateCurrentUser();
			if (ChatActivity2.currentUser != null)
			{
				if (ChatActivity2.currentUser.isUserOnline())
				{
					LogUtils.d("picturePath=" + picturePath);
					// The part after the last slash becomes fileKey, e.g. /sdcard/DCIM/a.jpg gives
					// a.jpg. Without a slash, fileKey stays null and is concatenated as "null".
					if (picturePath.indexOf("/") != -1)
					{
						fileKey = picturePath.substring(
								picturePath.lastIndexOf("/") + 1,
								picturePath.length());
						LogUtils.d("fileKey=" + fileKey);
					}
					// The key joins friend ID, own ID and file name, so the same image sent to the
					// same friend always maps to one key. A cache entry under it makes this send
					// be reported as already in progress.
					String key = cu.getSendImageChatKey(ChatActivity2.currentUser
							.getUserID()
							+ cu.getElralioNet().getMyID()
							+ fileKey);
					if (cu.getCache().get(key) != null)
					{
						ToastUtil
								.showLongToast(getActivity(),
										getString(R.string.image_sending_text));
					}
					else
					{
						// A new image send is appended to the conversation, flagged in preferences
						// under key and queued on BaseThread.DB_queue; a failed put is only
						// printed.
						ChatDetailBean chatDetailBean = new ChatDetailBean();
						chatDetailBean.setContent(picturePath);
						chatDetailBean
								.setDetailType(3);
						chatDetailBean.setType(5);
						chatDetailBean.setMyId(CopterUtil
								.newInstance().getElralioNet()
								.getMyID());
						chatDetailBean
								.setUserId(ChatActivity2.currentUser.getUserID());
						chatDetailBean.setDate(new Date());
						chatDetailBeanList.add(chatDetailBean);
						chatAdapter.notifyDataSetChanged();

						PreferenceUtil.putBoolean(key, true);
						try
						{
							BaseThread.DB_queue.put(new Type(1000,
									chatDetailBean));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					// SendPicture and topUser run whether or not the image was already reported as
					// sending.
					CopterUtil.newInstance().getElralioNet()
							.SendPicture(ChatActivity2.currentUser.getUserID(),
									picturePath);
					CopterUtil.newInstance().topUser(
							ChatActivity2.currentUser);

				}
				else
				{
					ToastUtil
							.showLongToast(
									getActivity(),
									getString(R.string.send_image_user_offline_text));
				}
			}
			else
			{
				ToastUtil
						.showLongToast(
								getActivity(),
								getString(R.string.pls_select_contact_then_send_pic_text));
			}
		}
		else
		{
			ToastUtil.showLongToast(getActivity(),
					getString(R.string.send_image_cancle_text));
		}
		// Orientation is released on every path, including cancel, offline and no selection, which
		// undoes the lock set in pickImage.
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Because currentUser is static, it may already be set when the view is created. In that case
	 * the history is requested again and the hint restored; otherwise the hint is blanked.
	 */
	private void initChatDetailListView()
	{
		lv_chatDetail.setAdapter(getAdapter());
		if (ChatActivity2.currentUser != null)
		{
			cu.getChatRecord(ChatActivity2.currentUser
					.getUserID());
			tv_content.setHint("@"+ChatActivity2.currentUser.getUserNick());
		}
		else
		{
			tv_content.setHint("");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (PreferenceUtil.getInt("prefrenceGuideStep") == 7
				&& rlGuide6 != null)
		{
			rlGuide6.setVisibility(View.VISIBLE);
		}
	}

	private BaseAdapter getAdapter()
	{
		// Created once and reused, always over chatDetailBeanList.
		if (chatAdapter == null)
		{
			chatAdapter = new ChatAdapter(getActivity(), chatDetailBeanList);
		}
		return chatAdapter;
	}

	private void cleanChatDetail()
	{
		// Does nothing until the adapter exists, that is, before the chat list has been set up.
		if (chatAdapter != null)
		{
			chatDetailBeanList.clear();
			chatAdapter.notifyDataSetChanged();
		}
	}

	private boolean isLand()
	{
		return getResources().getConfiguration().orientation == 2;
	}

	/**
	 * Shares the same clear-and-copy step as initListView, leaving the adapter attached to the
	 * same list.
	 */
	private void refreshFriend()
	{
		friends.clear();
		friends.addAll(CopterUtil.newInstance().getElralioNet().FriendList);
		friendListAdapter.notifyDataSetChanged();

	}

	/**
	 * Handles EventBus events on the main thread. Changes to the friend list copy FriendList
	 * again, while message and image events reach the open conversation only when compareUser
	 * matches the sender with currentUser.
	 */
	@Override
	public void onEventMainThread(MessageEvent event)
	{
		switch (event.getEventType())
		{
		case GET_USER_FRIEND_LIST:
			refreshFriend();
			break;
		case MESSAGE_RECEIVED:
			ChatDetailBean chatDetailBean = (ChatDetailBean) event.getArgs();
			if (CopterUtil.newInstance().compareUser(chatDetailBean.getUser(), ChatActivity2.currentUser))
			{
				chatAdapter.addItem(chatDetailBean);
			}
			else
			{
				TextView badge_view = (TextView) CopterUtil.newInstance().getCache().get(
						CopterUtil.newInstance().getDraggableFlagViewKey(chatDetailBean.getUserId()));
				if (badge_view != null)
				{
					// A visible badge showing "2" becomes "3". A hidden badge is only made
					// visible, keeping its text, which itemClick last set to 1.
					if (badge_view.getVisibility() == View.VISIBLE)
					{
						String index = badge_view.getText().toString();
						badge_view.setText((Integer.parseInt(index) + 1) + "");
					}
					else
					{
						badge_view.setVisibility(View.VISIBLE);
					}
					// badgeBeans records the sender and the badge's current text, keyed by user
					// ID; itemClick removes the entry when that chat is opened.
					ChatActivity2.badgeBeans.put(chatDetailBean.getUserId(),
							new BadgeBean(chatDetailBean.getUser(), badge_view
									.getText().toString()));
				}
			}
			break;
		case DELETE_USER_STATUE:
			// Expects a map with exactly two entries, read as id and status; any other shape is
			// ignored. A null or false status is reported as a failure, and in both cases the
			// friend list is copied again and the conversation cleared.
			Map<String, Object> status = (Map<String, Object>) event.getArgs();
			if (status != null && status.size() == 2)
			{
				String userId = (String) status.get("id");
				Boolean bStatus = (Boolean) status.get("status");
				String message = "";
				if (bStatus != null && bStatus)
				{
					message = getString(R.string.del_friend_success_text);
					ToastUtil.showLongToast(getActivity(), message);
				}
				else
				{
					message = getString(R.string.del_friend_failed_text);
					ToastUtil.showLongToast(getActivity(), message);
				}
				refreshFriend();
				cleanChatDetail();
			}
			break;
		case REQUEST_ADD_FRIEND:
			refreshFriend();
			break;
		case REFUSE_ADD_FRIEND:
			String nick = (String) event.getArgs();
			LogUtils.d(nick + " 拒绝添加好友");
			refreshFriend();
			ToastUtil.showLongToast(getActivity(),
					String.format(getString(R.string.refused_to_add_friends_text), nick));
			break;
		case ADDED_FRIEND_SUCCESS:
			String id = (String) event.getArgs();
			// The ID-based refresh runs first, marking the matching FriendList entry as accepted
			// and showing a toast; the plain refresh then copies the list again.
			refreshFriend(id);
			refreshFriend();
			break;
		case GET_USER_CHAT_RECORD:
			// Records are applied only in landscape with a friend selected. They replace the list
			// rather than being appended, and the view then scrolls to the last item.
			if (isLand() && ChatActivity2.currentUser != null)
			{
				chatDetailBeanList.clear();
				List<ChatDetailBean> chatRecords = (List<ChatDetailBean>) event
						.getArgs();
				if (chatRecords != null && chatRecords.size() > 0)
				{
					chatDetailBeanList.addAll(chatRecords);

				}

				chatAdapter.notifyDataSetChanged();
				lv_chatDetail.setSelection(chatAdapter.getCount() - 1);

			}
			break;
		case IMAGE_REV:

			ChatDetailBean chatDetailBean1 = (ChatDetailBean) event.getArgs();

			// Images from the open chat are appended to the conversation. From anyone else they
			// only bump the badge, without the badgeBeans update that MESSAGE_RECEIVED makes.
			if (CopterUtil.newInstance().compareUser(chatDetailBean1.getUser(), ChatActivity2.currentUser))
			{

				String revFileKey = CopterUtil.newInstance().getRevFileChatKey(chatDetailBean1.getUserId());
				String fileName = CopterUtil.newInstance().getRevFileDir()
						+ chatDetailBean1.getContent();
				chatDetailBeanList.add(chatDetailBean1);
				chatAdapter.notifyDataSetChanged();

			}
			else
			{

				TextView badge_view = (TextView) CopterUtil.newInstance().getCache().get(
						CopterUtil.newInstance().getDraggableFlagViewKey(chatDetailBean1.getUserId()));
				if (badge_view != null)
				{
					if (badge_view.getVisibility() == View.VISIBLE)
					{
						String index = badge_view.getText().toString();
						badge_view.setText((Integer.parseInt(index) + 1) + "");
					}
					else
					{
						badge_view.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		case NOTIFY_CHAT_DETAIL:
			chatAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Offers to delete the long-pressed friend, except the user whose ID is 50000. The positive
	 * (cancel) button does nothing, and the negative one sends DelFriend only when the network
	 * object exists and is logged in. Returning true consumes the long press in every case, so the
	 * item click does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		final UserClass.UserProperty user = (UserClass.UserProperty) view.getTag();
		if (user != null
				&& !StringUtil.equals(user.getUserID(),
						"50000"))
		{
			new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.dialog_Prompt))
					.setMessage(
							String.format(getString(R.string.Do_you_really_wants_to_delete_text),
									user.getUserNick()))
					.setPositiveButton(getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
								}
							})
					.setNegativeButton(getString(R.string.say_delete_text),
							new DialogInterface.OnClickListener()
							{

								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									if (cu.getElralioNet() != null
											&& cu.getElralioNet().isLogin())
									{
										cu.getElralioNet().DelFriend(
												user.getUserID());
									}
								}
							}).show();
		}
		return true;
	}

	/**
	 * Sets the first FriendList entry whose ID equals id to validate 0 and shows a toast with its
	 * nickname. When no entry matches, only the adapter notify happens.
	 */
	private void refreshFriend(String id)
	{
		for (UserClass.UserProperty user : cu.getElralioNet().FriendList)
		{
			if (StringUtil.equals(user.getUserID(), id))
			{
				user.setUserValidate(0);
				ToastUtil.showLongToast(getActivity(),
						String.format(getString(R.string.add_friends_success_text),user.getUserNick()));
				break;
			}
		}
		friendListAdapter.notifyDataSetChanged();
	}

}
