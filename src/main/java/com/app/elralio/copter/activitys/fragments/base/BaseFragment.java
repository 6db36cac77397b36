/*
 * Base for the app's fragments. Each instance subscribes itself to the default EventBus in
 * onCreate and unsubscribes in onDestroy, so a subclass receives posted MessageEvents by
 * overriding onEventMainThread. onResume and onPause report the fragment's simple class name as a
 * Baidu statistics page start and stop. It also holds shared request codes and a CopterUtil handle
 * for subclasses.
 */
package com.app.elralio.copter.activitys.fragments.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.app.elralio.copter.event.MessageEvent;
import com.app.elralio.copter.utils.BaiduStatistical;
import com.app.elralio.copter.utils.CopterUtil;

import de.greenrobot.event.EventBus;

public class BaseFragment extends Fragment
{
	protected static final String CURRENT_CHAT_FRIEND_KEY = "current_chat_friend";

	protected static final int RESULT_LOAD_IMAGE = 1000;
	protected static final int RESULT_CUT_IMAGE = 1001;
	protected static final int RESULT_TAKE_PHOTO = 1002;

	protected CopterUtil cu = CopterUtil.newInstance();

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unRegisterEventBus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		registerEventBus();
	}

	/**
	 * Empty default, so every subclass has a handler. EventBus delivers matching posts here on the
	 * main thread.
	 */
	public void onEventMainThread(MessageEvent event)
	{
	};

	protected void registerEventBus()
	{
		EventBus.getDefault().register(this);
	}

	protected void unRegisterEventBus()
	{
		EventBus.getDefault().unregister(this);
	}

	public void OnClickEvent(View v)
	{
	};

	@Override
	public void onPause()
	{
		super.onPause();
		BaiduStatistical.statisticFragmentStop(getActivity(),
				this.getClass().getSimpleName());
	}

	@Override
	public void onResume()
	{
		super.onResume();
		BaiduStatistical.statisticFragmentOn(getActivity(),
				this.getClass().getSimpleName());
	}
}
