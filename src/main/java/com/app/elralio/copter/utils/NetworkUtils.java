package com.app.elralio.copter.utils;

import android.content.Context;

public class NetworkUtils {

    /**
     * True when an active network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        // Behaviour comes wholly from CommonUtils.isNetworkConnected.
        return CommonUtils.isNetworkConnected(context);
    }
}
