/*
 * Builds one row of a chat friend list for each UserClass.UserProperty. Every getView inflates a
 * new row and ignores convertView. It may also queue a Type(1004) job on BaseThread.DB_queue, at
 * most once every 3 seconds. Each row shows the friend's icon through CopterUtil, an unread badge
 * from ChatActivity2.badgeBeans, the verification state, a nickname and an offline marker. The
 * row's badge view is stored in CopterUtil's cache under a key built from the user ID. Tapping the
 * icon opens OtherUserZoneActivity with the user passed as JSON.
 */
package com.app.elralio.copter.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.ChatActivity2;
import com.app.elralio.copter.activitys.OtherUserZoneActivity;
import com.app.elralio.copter.bean.BadgeBean;
import com.app.elralio.copter.bean.UserIcoBean;
import com.app.elralio.copter.bean.thread.Type;
import com.app.elralio.copter.thread.base.BaseThread;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.elralio.net.UserClass;
import com.google.gson.Gson;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class ChatFriendListAdapter extends BaseAdapter {

	private List<UserClass.UserProperty> users;
	private Context context;

	public ChatFriendListAdapter(List<UserClass.UserProperty> users, Context context) {
		this.users = users;
		this.context = context;
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * This field is shared by all rows, so the 3-second throttle applies to the whole list. It
	 * starts at 0, so the first getView always queues the job.
	 */
	private long getFriendInfoTime = 0;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 最多每3秒请求一次好友信息
		if (System.currentTimeMillis() - getFriendInfoTime > 3000) {
			try {
				BaseThread.DB_queue.put(new Type(1004, null));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// This runs even when put was interrupted, so a failed attempt also starts a new
			// 3-second wait.
			getFriendInfoTime = System.currentTimeMillis();
		}

		// A new row is inflated on every call. With a null parent, the root layout params from the
		// XML are not applied.
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_chat_friend_lv, null);

		final UserClass.UserProperty user = users.get(position);

		// The row's tag holds the user, so code that gets the row view can read the user from it.
		view.setTag(user);

		ImageView user_icon = (ImageView) view.findViewById(R.id.user_icon);
		user_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The cast requires the adapter's context to be an Activity.
				Activity activity = (Activity) context;

				Intent intent = new Intent(activity, OtherUserZoneActivity.class);

				intent.putExtra("User", new Gson().toJson(user));

				activity.startActivity(intent);
			}
		});
		UserIcoBean icoBean = null;

		try {
			// If the user ID is not numeric, the error is only logged and icoBean stays null.
			icoBean = new UserIcoBean(Integer.parseInt(user.getUserID()));
		} catch (NumberFormatException e) {
			LogUtils.e(e.getMessage());
		}

		icoBean = CopterUtil.newInstance().getFriendIcon(icoBean, user_icon);

		ImageView arrow_right = (ImageView) view.findViewById(R.id.arrow_right);
		// 对方未同意时显示
		TextView tv_verification = (TextView) view.findViewById(R.id.tv_verification);
		TextView badge_view = (TextView) view.findViewById(R.id.badge_view);

		ImageView iv_user_online = (ImageView) view.findViewById(R.id.iv_user_online);

		String key = CopterUtil.newInstance().getDraggableFlagViewKey(user.getUserID());
		// The badge view is cached under a key derived from the user ID, so other code can find
		// this row's badge.
		CopterUtil.newInstance().getCache().put(key, badge_view);
		// The row is always newly inflated, so a user with no badge entry keeps the layout's
		// default badge visibility.
		if (ChatActivity2.badgeBeans.containsKey(user.getUserID())) {
			BadgeBean badgeBean = ChatActivity2.badgeBeans.get(user.getUserID());
			badge_view.setText(badgeBean.getCount());
			badge_view.setVisibility(View.VISIBLE);
		}

		TextView user_name = (TextView) view.findViewById(R.id.user_name);
		// Validate 1 hides the arrow and shows the layout's verification text. Validate 2 does the
		// same but changes the text to refuse_text. Any other value leaves both views as laid out.
		if (user.getUserValidate() == 1) {
			arrow_right.setVisibility(View.GONE);
			tv_verification.setVisibility(View.VISIBLE);
		} else if (user.getUserValidate() == 2) {
			arrow_right.setVisibility(View.GONE);
			tv_verification.setVisibility(View.VISIBLE);
			tv_verification.setText(context.getString(R.string.refuse_text));
		}
		user_name.setText(user.getUserNick());
		// The icon bean's nick replaces the user's nick only when the IDs match, the nicks differ
		// and the bean's nick is not blank. For example, ID "42" with nick "A" and icon nick "B"
		// shows "B".
		if (StringUtil.equals(icoBean.getId() + "", user.getUserID()) && !StringUtil.equals(user.getUserNick(), icoBean.getNick()) && !StringUtil.isBlank(icoBean.getNick())) {
			user_name.setText(icoBean.getNick());
		}
		if (iv_user_online != null) {
			// Only the offline state sets an image, so online users keep the layout's default
			// image.
			if (!user.isUserOnline()) {
				iv_user_online.setImageResource(R.mipmap.im_offline);
			}
		}
		return view;
	}

}
