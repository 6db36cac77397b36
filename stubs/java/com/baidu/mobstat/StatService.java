// Stand-in for Baidu statistics' StatService (com.baidu.mobstat): logs each event, sends nothing.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {

    private static final String TAG = "StatService";

    public static void onResume(Context context) {
        Log.d(TAG, "onResume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "onPause " + context.getClass().getName());
    }

    public static void onPageStart(Context context, String pageName) {
        Log.d(TAG, "onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.d(TAG, "onPageEnd " + pageName);
    }

    /**
     * Only logs the flag; in Baidu's SDK it turns on the SDK's own debug logging.
     */
    public static void setDebugOn(boolean debugOn) {
        Log.d(TAG, "setDebugOn " + debugOn);
    }

    public static void setAppChannel(Context context, String channel, boolean withLoad) {
        Log.d(TAG, "setAppChannel " + channel + " " + withLoad);
    }
}
