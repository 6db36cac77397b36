// Stand-in for Crosswalk's XWalkPreferences (org.xwalk.core): web view preferences.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {

    public static final String REMOTE_DEBUGGING = "remote-debugging";

    /** Only REMOTE_DEBUGGING is known; it switches the WebViews' contents debugging. */
    public static void setValue(String key, boolean enabled) {
        // Any key but REMOTE_DEBUGGING is ignored in this stub, unlike Crosswalk, which throws on
        // a key it does not know.
        if (REMOTE_DEBUGGING.equals(key)) {
            WebView.setWebContentsDebuggingEnabled(enabled);
        }
    }
}
