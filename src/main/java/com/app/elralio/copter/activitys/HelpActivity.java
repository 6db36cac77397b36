/*
 * Shows help as two swipeable pages, the novice area at index 0 and customer service at index 1,
 * kept in step with a RadioGroup. Swiping to a page checks its radio button, and tapping a radio
 * button moves the pager to that page. The screen opens on the customer service page.
 */
package com.app.elralio.copter.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.app.elralio.copter.R;
import com.app.elralio.copter.activitys.base.BaseActivity;
import com.app.elralio.copter.activitys.fragments.CustomerServiceFragment;
import com.app.elralio.copter.activitys.fragments.NoviceAreaFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

/**
 * 帮助界面
 */
public class HelpActivity extends BaseActivity {
	@ViewInject(R.id.vpContact)
	ViewPager mViewPager;

	@ViewInject(R.id.rgHelp)
	RadioGroup rgHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_help);
		ViewUtils.inject(this);

		initViewPager();
	}

	private void initViewPager() {
		// The list order sets the page indexes that onPageSelected and OnClickEvent rely on: 0 is
		// the novice area and 1 is customer service.
		ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

		Fragment noviceFragment = new NoviceAreaFragment();
		Fragment customerFragment = new CustomerServiceFragment();
		fragmentList.add(noviceFragment);
		fragmentList.add(customerFragment);

		// 给ViewPager设置适配器
		mViewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Any position other than 0 checks the customer service button, which covers the
				// one other page.
				if (position == 0) {
					rgHelp.check(R.id.rbNoviceArea);
				} else {
					rgHelp.check(R.id.rbCustomService);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// The pager opens on index 1, customer service, not the first page.
		mViewPager.setCurrentItem(1);
	}

	@Override
	@OnClick({ R.id.ibBack, R.id.rbNoviceArea, R.id.rbCustomService })
	public void OnClickEvent(View view) {
		// BaseActivity's handler runs first, then the local switch picks the action by view id.
		super.OnClickEvent(view);
		switch (view.getId()) {
		case R.id.ibBack:
			onBackPressed();
			break;
		case R.id.rbNoviceArea:
			mViewPager.setCurrentItem(0);
			break;
		case R.id.rbCustomService:
			mViewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	/**
	 * Serves fragments straight from the list it is given, so the page count is that list's size,
	 * two here.
	 */
	public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> list;

		public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> arrayList) {
			super(fm);
			list = arrayList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Fragment getItem(int i) {
			return list.get(i);
		}
	}
}
