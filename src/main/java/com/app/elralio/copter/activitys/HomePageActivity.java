/*
 * Home screen that starts decorative animations when created and sends button taps to other
 * activities. The store button, three clouds and a frame-animated logo each start their own
 * animation. The "more" button opens the login screen or the chat screen depending on whether the
 * user is logged in. startGuide hides the main buttons before opening the guide. initDialog builds
 * a two-button dialog whose buttons toast their own labels.
 */
package com.app.elralio.copter.activitys;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.ghost.StandardActivity;
import com.app.elralio.copter.animation.CloudAnimationUtil;
import com.app.elralio.copter.animation.StoreAnimationUtil;
import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.CopterUtil;
import com.app.elralio.copter.utils.ToastUtil;
import com.app.elralio.copter.widget.DialogWidget;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 主页
 */
public class HomePageActivity extends BaseActivity {
	@ViewInject(R.id.home_page_btn_store)
	ImageButton btn_store;
	@ViewInject(R.id.home_page_btn_setting)
	ImageButton btn_setting;
	@ViewInject(R.id.home_page_btn_copter)
	ImageButton btn_copter;

	@ViewInject(R.id.cloud1)
	ImageView cloud1;
	@ViewInject(R.id.cloud2)
	ImageView cloud2;
	@ViewInject(R.id.cloud3)
	ImageView cloud3;

	@ViewInject(R.id.home_page_btn_direction)
	ImageButton btn_direction;
	@ViewInject(R.id.home_page_btn_more)
	ImageButton btn_more;
	@ViewInject(R.id.home_page_btns_ll)
	LinearLayout ll_btns;
	
	@ViewInject(R.id.logo)
	ImageView logo;
	
	private AnimationDrawable animationDrawable;
	boolean isShowGuide = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);
		ViewUtils.inject(this);
		
		btn_store.startAnimation(StoreAnimationUtil.toLeft(btn_store));
		// Each cloud gets its own first argument and a duration written as seconds times 1000, so
		// 45*1000 gives 45000 and the three clouds move at different speeds.
		cloud1.startAnimation(CloudAnimationUtil.cloudMoveLeft(950f, 45*1000));
		cloud2.startAnimation(CloudAnimationUtil.cloudMoveLeft(-650f, 65*1000));
		cloud3.startAnimation(CloudAnimationUtil.cloudMoveLeft(-450f, 25*1000));
		
		
		// The cast needs the logo's drawable in the layout to be an AnimationDrawable; anything
		// else throws ClassCastException here.
		animationDrawable = (AnimationDrawable) logo.getDrawable();
		animationDrawable.start();
	}

	/**
	 * INVISIBLE hides the buttons but keeps their space in the layout, and the guide activity then
	 * opens on top.
	 */
	public void startGuide() {
		btn_store.setVisibility(View.INVISIBLE);
		btn_setting.setVisibility(View.INVISIBLE);
		btn_copter.setVisibility(View.INVISIBLE);
		ll_btns.setVisibility(View.INVISIBLE);

		startActivity(new Intent(getApplicationContext(), GuideActivity.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Six ids are bound, but only store, direction and more have cases; taps on setting, copter
	 * and game_handle reach default and do nothing.
	 */
	@OnClick({R.id.home_page_btn_store,R.id.home_page_btn_direction,R.id.home_page_btn_more,R.id.home_page_btn_setting,R.id.home_page_btn_copter,R.id.game_handle})
	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.home_page_btn_store:
			Intent intent = new Intent(getApplicationContext(), AppStoreActivity.class);
			startActivity(intent);
			break;
		case R.id.home_page_btn_direction:
			startActivity(new Intent(getApplicationContext(), StandardActivity.class));
			break;
		case R.id.home_page_btn_more:
			// Login state is read through CopterUtil's getElralioNet().isLogin() each time the
			// button is tapped.
			if(!CopterUtil.newInstance().getElralioNet().isLogin()){
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			}else{
				startActivity(new Intent(getApplicationContext(), ChatActivity2.class));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onEventMainThread(MessageEvent event) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The label strings are final so the anonymous listeners can use them; the setting button only
	 * shows a toast, while cancel shows one and dismisses the dialog.
	 */
	private void initDialog() {
		final DialogWidget ad = new DialogWidget(this, R.style.CustomDialog);
		final String setting = getString(R.string.dialog_setting);
		final String cancel = getString(R.string.dialog_cancel);
		ad.setButton1Listener(setting, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtil.showLongToast(getApplicationContext(), setting);
			}
		});
		ad.setButton2Listener(cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ToastUtil.showLongToast(getApplicationContext(), cancel);
				ad.dismiss();
			}
		});
		ad.show();
	}

}
