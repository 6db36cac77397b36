// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.util;

import android.util.Log;

import java.util.Locale;

/**
 * Logs through android.util.Log, tagged with the caller's class, method and line.
 */
public class LogUtils {

    private LogUtils() {
    }

    public static void d(String content) {
        Log.d(tag(), content);
    }

    public static void e(String content) {
        Log.e(tag(), content);
    }

    private static String tag() {
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String name = caller.getClassName();
        return String.format(Locale.US, "%s.%s(L:%d)", name.substring(name.lastIndexOf('.') + 1),
                caller.getMethodName(), caller.getLineNumber());
    }
}
