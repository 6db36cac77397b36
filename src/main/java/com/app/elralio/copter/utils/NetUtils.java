/*
 * Reports network availability, either once through isConnectNet or continuously through a
 * registered receiver. That receiver maps each connectivity broadcast to onConnect or onDisconnect
 * on a caller's listener. isConnectNet needs ResourceManager.getContext() to be set.
 */
package com.app.elralio.copter.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {
    public static boolean isConnectNet() {
        // Counts as connected whenever an active network exists. isConnected() is not checked.
        ConnectivityManager conn = (ConnectivityManager) ResourceManager.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conn.getActiveNetworkInfo();
        return net != null;
    }


    public interface OnNetStateChangeListener {
        void onConnect();

        void onDisconnect();
    }

    private static class NetReceiver extends BroadcastReceiver {

        public static final String NET_STATE_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
        public OnNetStateChangeListener listener;

        public NetReceiver(OnNetStateChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = conn.getActiveNetworkInfo();
            // The listener is called on every broadcast, so repeated onConnect calls are possible.
            // A null listener would throw here.
            if (net != null) {
                listener.onConnect();
            } else {
                listener.onDisconnect();
            }
        }
    }

    /**
     * Returns the receiver so the caller can pass it to unregisterReceiver on the same context
     * when done. Each call registers a new receiver.
     */
    public static BroadcastReceiver registNetReceiver(Context context, OnNetStateChangeListener listener) {
        IntentFilter ift = new IntentFilter(NetReceiver.NET_STATE_CHANGE);
        BroadcastReceiver br = new NetReceiver(listener);
        context.registerReceiver(br, ift);
        return br;
    }
}
