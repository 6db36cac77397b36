/*
 * Builds list rows for friend search results: each row shows one FriendBean and, when that bean
 * holds a nested second FriendBean, a second person in the same row. For each person it builds a
 * UserClass.UserProperty from the bean's id and nick. The icon opens OtherUserZoneActivity with
 * that property as JSON. The add button sends a friend request through the network object from
 * CopterUtil. A button tagged "0" marks someone already in FriendList, and the click handlers skip
 * tagged buttons. Requested ids are recorded in a static set that each new adapter clears.
 */
package com.app.elralio.copter.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.OtherUserZoneActivity;
import com.app.elralio.copter.app.App;
import com.app.elralio.copter.bean.FriendBean;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.GsonUtil;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.elralio.net.UserClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchFriendAdapter extends BaseAdapter {
	int index = -1;
	CopterUtil cu = CopterUtil.newInstance();
	private List<FriendBean> friendBeans;
	private Activity context;
	/**
	 * Static, so one set is shared by every adapter instance; because the constructor clears it,
	 * it only holds ids requested since the most recent adapter was built.
	 */
	static Set<String> sendList=new HashSet<String>();

	public SearchFriendAdapter(List<FriendBean> friendBeans, Activity context) {
		this.friendBeans = friendBeans;
		this.context = context;
		sendList.clear();
	}

	@Override
	public int getCount() {
		// Counts beans, not people: a bean carrying a nested second friend is still one row.
		return friendBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused, so every call inflates a new row; listeners, tags and
		// visibility never carry over from an earlier row.
		final FriendBean friendBean = friendBeans.get(position);
		final UserClass.UserProperty  friend = new UserClass.UserProperty();
		friend.setUserID(friendBean.getId());
		friend.setUserNick(friendBean.getNick());
		friend.setUserValidate(3);
		View view = LayoutInflater.from(context).inflate(R.layout.adapter_search_friend_lv, null);
		LinearLayout ll_friend1 = (LinearLayout) view.findViewById(R.id.ll_friend1);
		ImageView friend1_icon = (ImageView) view.findViewById(R.id.friend1_icon);
		friend1_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFriendProfile(friend);
			}
		});
		TextView friend1_name = (TextView) view.findViewById(R.id.friend1_name);
		TextView friend1_location = (TextView) view.findViewById(R.id.friend1_location);
		if(friend1_icon!=null&&!StringUtil.isBlank(friendBean.getIco())){
			CopterUtil.newInstance().getFriendIcon(friendBean.getIco(), friend1_icon);
		}
		Button friend1_add = (Button) view.findViewById(R.id.friend1_add);
		// Membership is tested with a property built from the id alone, so the match is decided by
		// UserProperty's own equality rules.
		if(cu.getElralioNet().FriendList.contains(new UserClass.UserProperty(friendBean.getId()))){
			friend1_add.setBackgroundResource(R.mipmap.add_friend_done);
			// The tag doubles as the "already a friend" marker; the click handler below acts only
			// when the tag is null.
			friend1_add.setTag("0");
		}
		friend1_name.setText(friendBean.getNick());
		friend1_location.setText(friendBean.getLocation());
		friend1_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getTag()==null){
					addFriend(friendBean, v);
				}
			}
		});
		// The second person shown in this row; null means the row shows only the first block.
		final FriendBean friendBean2= friendBean.getFriendBean();
		// The block is made visible only for a non-null, non-empty id; otherwise it keeps the
		// visibility the layout gives it.
		if (friendBean.getId() != null&&!"".equals(friendBean.getId())) {
			ll_friend1.setVisibility(View.VISIBLE);
		}
		if (friendBean2 != null) {
			LinearLayout ll_friend2 = (LinearLayout) view.findViewById(R.id.ll_friend2);
			ImageView friend2_icon = (ImageView) view.findViewById(R.id.friend2_icon);
			TextView friend2_name = (TextView) view.findViewById(R.id.friend2_name);
			TextView friend2_location = (TextView) view.findViewById(R.id.friend2_location);
			Button friend2_add = (Button) view.findViewById(R.id.friend2_add);
			final UserClass.UserProperty  friend2 = new UserClass.UserProperty ();
			friend2.setUserID(friendBean2.getId());
			friend2.setUserNick(friendBean2.getNick());
			friend2.setUserValidate(3);
			if(friend2_icon!=null&&!StringUtil.isBlank(friendBean2.getIco())){
				CopterUtil.newInstance().getFriendIcon(friendBean2.getIco(), friend2_icon);
			}
			friend2_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openFriendProfile(friend2);
				}
			});
			if(cu.getElralioNet().FriendList.contains(new UserClass.UserProperty(friendBean2.getId()))){
				friend2_add.setBackgroundResource(R.mipmap.add_friend_done);
				friend2_add.setTag("0");
			}
			friend2_name.setText(friendBean2.getNick());
			friend2_location.setText(friendBean2.getLocation());
			friend2_add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(v.getTag()==null){
						addFriend(friendBean2, v);
					}
				}
			});
			// Same rule as the first block: an empty id leaves the second block as the layout
			// defines it.
			if (friendBean2.getId() != null&&!"".equals(friendBean2.getId())) {
				ll_friend2.setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	/**
	 * The profile screen receives the user as a JSON string under the "User" extra, serialized
	 * with the shared Gson instance.
	 */
	private void openFriendProfile(UserClass.UserProperty friend) {
		Intent intent = new Intent(context, OtherUserZoneActivity.class);
		intent.putExtra("User", GsonUtil.getGson().toJson(friend));
		context.startActivity(intent);
	}

	/**
	 * Silently does nothing when the bean is null, the network object is missing or no user is
	 * logged in. Otherwise it switches the button to the done background at once, sends the
	 * request, records the id in sendList and shows a long toast.
	 */
	private void addFriend(FriendBean friendBean, View v) {
		if (friendBean == null || cu.getElralioNet() == null
				|| !cu.getElralioNet().isLogin()) {

		} else {
			v.setBackgroundResource(R.mipmap.add_friend_done);
			cu.getElralioNet().AddFriend(friendBean.getId());
			sendList.add(friendBean.getId());
			ToastUtil.showLongToast(context, App.getInstance().getString(R.string.add_friend_done));
		}
	}
}
