/*
 * Static pass-throughs to the StatService analytics library: activity resume and pause, debug
 * logging, channel setting, and named page start and end for fragments.
 */
package com.app.elralio.copter.utils;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobstat.StatService;

public class BaiduStatistical {

	public static void statisticOn(Activity activity) {
		StatService.onResume(activity);
	}

	public static void statisticStop(Activity activity) {
		StatService.onPause(activity);
	}

	public static void statisticDebugOn(Boolean flag) {
		StatService.setDebugOn(flag);
	}

	public static void setAppChannel(Activity activity, String channel, Boolean flag) {
		StatService.setAppChannel(activity, channel, flag);
	}

	/**
	 * Pair this with statisticFragmentStop using the same flag string so the page's start and end
	 * match.
	 */
	public static void statisticFragmentOn(Context context, String flag) {
		StatService.onPageStart(context, flag);
	}

	public static void statisticFragmentStop(Context context, String flag) {
		StatService.onPageEnd(context, flag);
	}
}
