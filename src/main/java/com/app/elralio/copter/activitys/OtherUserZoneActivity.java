/*
 * Shows another user's profile with friendship buttons. The user comes as JSON in the intent, and
 * their validation state picks which buttons show. The profile is fetched over HTTP on focus until
 * one parses, and it fills the header views. Flight totals arrive separately as a GET_USER_DATA
 * event. Each button calls the chat client's friend operation for this user's ID and then closes
 * the screen.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.bean.CopterData;
import com.app.elralio.copter.bean.ProfileBean;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.PropertiesUtils;
import com.app.elralio.copter.utils.StringUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.utils.http.EhHttpUtils;
import com.app.elralio.copter.utils.http.HttpCallback;
import com.elralio.net.UserClass;
import com.google.gson.Gson;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Map;

public class OtherUserZoneActivity extends BaseActivity {

    /**
     * This field belongs to this instance of the screen.
     */
    @ViewInject(R.id.oUPortrait)
    private ImageView oUPortrait;
    @ViewInject(R.id.oUGender)
    private ImageView oUGender;
    @ViewInject(R.id.oUDomicile)
    private TextView oUDomicile;
    @ViewInject(R.id.oUidDetail)
    private TextView oUidDetail;

    @ViewInject(R.id.oUtvLoginTime)
    private TextView oUtvLoginTime;
    @ViewInject(R.id.oUtvLastPlace)
    private TextView oUtvLastPlace;

    @ViewInject(R.id.oUtotalDistance)
    private TextView oUtotalDistance;


    @ViewInject(R.id.oUtotalTime)
    private TextView oUtotalTime;

    @ViewInject(R.id.oUtotalHeight)
    private TextView oUtotalHeight;

    @ViewInject(R.id.addFriend)
    private TextView addFriend;

    @ViewInject(R.id.deleteFriend)
    private TextView deleteFriend;

    @ViewInject(R.id.refuseReq)
    private TextView refuseReq;

    @ViewInject(R.id.acceptReq)
    private TextView acceptReq;

    /**
     * Stays null until a response parses, which is how onWindowFocusChanged knows to retry.
     */
    private ProfileBean profile;
    /**
     * The user shown, decoded from the "User" extra; every handler below reads its ID.
     */
    private UserClass.UserProperty friend;
    /**
     * Holds the CopterUtil instance obtained once at construction.
     */
    CopterUtil cu = CopterUtil.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_other_user_zone);
        ViewUtils.inject(this);
        // Callers must put a JSON-encoded UserProperty under "User", since friend is used without
        // a null check.
        String strFriend = getIntent().getStringExtra("User");
        friend = new Gson().fromJson(strFriend, UserClass.UserProperty.class);
        CopterData.getCopterData().post(friend.getUserID(), true);
        int tmp = 0;
        // Maps the validation state onto decideLayout: 1 gives 1 (refuse/accept), 3 gives 2 (add),
        // and any other value gives 0 (delete). For example, 3 shows only the add button.
        if (friend.getUserValidate() == 1) {
            tmp = 1;
        } else if (friend.getUserValidate() == 3) {
            tmp = 2;
        }
        decideLayout(tmp);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A "-2" reply, a network failure or a parse error leaves profile null, so the next focus
        // gain asks again.
        if (profile == null) {
            getProfileInfo();
        }
    }

    @Override
    @OnClick({R.id.otherBack, R.id.deleteFriend, R.id.addFriend, R.id.refuseReq, R.id.acceptReq})
    public void OnClickEvent(View view) {
        super.OnClickEvent(view);
        // Every handled button finishes the screen, even when the network object is missing or
        // logged out and nothing was sent.
        switch (view.getId()) {
            case R.id.otherBack:
                finish();
                break;
            case R.id.deleteFriend:
                // Delete runs only with a network object that reports a login.
                if (cu.getElralioNet() != null) {
                    if (cu.getElralioNet().isLogin()) {
                        cu.getElralioNet().DelFriend(friend.getUserID());
                    }
                }
                finish();
                break;
            case R.id.addFriend:
                if (cu.getElralioNet() != null) {
                    if (cu.getElralioNet().isLogin()) {
                        cu.getElralioNet().AddFriend(friend.getUserID());
                        // The toast only confirms that the request was sent, and it is skipped
                        // when not logged in.
                        Toast.makeText(this, R.string.add_friend_done, Toast.LENGTH_SHORT).show();
                    }
                }
                finish();
                break;
            case R.id.refuseReq:
                // Unlike delete and add, these two cases use getElralioNet() without a login
                // check.
                if (cu.getElralioNet() != null) {
                    cu.getElralioNet().RefuseAddFriend(friend.getUserID());
                    // State 2 is stored on friend before the list check. The list entry is removed
                    // and re-added only when FriendList contains friend.
                    friend.setUserValidate(2);
                    if (cu.getElralioNet().FriendList.contains(friend)) {
                        cu.getElralioNet().FriendList.remove(new UserClass.UserProperty(friend.getUserID()));
                        cu.getElralioNet().FriendList.add(friend);
                    }
                }
                finish();
                break;
            case R.id.acceptReq:
                if (cu.getElralioNet() != null) {
                    // Accepting a request uses the same AddFriend call as adding.
                    cu.getElralioNet().AddFriend(friend.getUserID());
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 得到用户的详细信息
     */
    private void getProfileInfo() {
        String language = "";
        // The language argument is empty for Chinese and "1" otherwise. It is sent together with
        // the user ID after the callback.
        if (!StringUtil.isChinese()) {
            language = "1";
        }
        EhHttpUtils.post(PropertiesUtils.GET_PROFILE.value(), new HttpCallback() {
            @Override
            public void onSuccess(String t) {
                // The reply "-2" produces the no-such-user toast instead of a parse.
                if (t.equals("-2")) {
                    ToastUtil.showLongToast(getApplicationContext(), getResources().getString(R.string.haveNotThisUser));
                } else {
                    try {
                        profile = new Gson().fromJson(t, ProfileBean.class);
                        setProfile(profile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String msg) {
            }
        }, friend.getUserID(), language);
    }

    private void setProfile(ProfileBean profile) {
        if (profile != null) {
            if (profile.nick != null) {
                oUidDetail.setText(friend.getUserNick());
            }
            // Only sex 1 shows the female icon; any other value, including missing, shows male.
            if (profile.sex == 1) {
                oUGender.setImageResource(R.mipmap.icon_gender_female);
            } else {
                oUGender.setImageResource(R.mipmap.icon_gender_male);
            }
            if (profile.location != null) {
                oUDomicile.setText(profile.location);
            }

            if (profile.last_location != null) {
                oUtvLastPlace.setText(profile.last_location);
            }

            if (profile.last_time != null) {
                oUtvLoginTime.setText(profile.last_time);
            }
            if (profile.ico != null) {
                // The portrait URL is the base URL with profile.ico appended.
                CopterUtil.newInstance().initBitmapUtils().display(oUPortrait, PropertiesUtils.PORTRAIT_BASE_URL.value() + profile.ico);
            }
        }

    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case GET_USER_DATA: {
                // The map carries "distance", "seconds" and "height". The first two are converted
                // by StringUtil, while height is shown as received. No super call follows, so the
                // base class gets no events from this screen.
                Map<String, String> datas = (Map<String, String>) event.getArgs();
                if (datas != null) {
                    String totalDistance = StringUtil.meterToKM(datas.get("distance"));
                    String totalTime = StringUtil.secondToMinute(datas.get("seconds"));
                    String totalHeight = datas.get("height");
                    // Each template has a "--" placeholder that the value replaces.
                    oUtotalDistance.setText(getString(R.string.home_page_1_text).replace("--", totalDistance));
                    oUtotalTime.setText(getString(R.string.home_page_2_text).replace("--", totalTime));
                    oUtotalHeight.setText(getString(R.string.home_page_3_text).replace("--", totalHeight));
                }
            }
            break;
        }
    }

    /**
     * 0：显示删除好友
     * 1：显示拒绝/接受好友申请
     * 2：显示添加好友
     *
     * @param caseNum 布局类型
     */
    public void decideLayout(int caseNum) {
        // A caseNum outside 0–2 changes no visibility, so the layout keeps whatever state it had.
        switch (caseNum) {
            case 0:
                deleteFriend.setVisibility(View.VISIBLE);
                addFriend.setVisibility(View.GONE);
                refuseReq.setVisibility(View.GONE);
                acceptReq.setVisibility(View.GONE);
                break;
            case 1:
                deleteFriend.setVisibility(View.GONE);
                addFriend.setVisibility(View.GONE);
                refuseReq.setVisibility(View.VISIBLE);
                acceptReq.setVisibility(View.VISIBLE);
                break;
            case 2:
                deleteFriend.setVisibility(View.GONE);
                addFriend.setVisibility(View.VISIBLE);
                refuseReq.setVisibility(View.GONE);
                acceptReq.setVisibility(View.GONE);
                break;
        }
    }
}
