// Stand-in for Chromium's PathUtils (org.chromium.base), as used by Crosswalk.
package org.chromium.base;

import android.content.Context;

public class PathUtils {

    private static String sDataDirectorySuffix;

    /** Names the folder of the app's private data that the native core uses. */
    public static void setPrivateDataDirectorySuffix(String suffix, Context context) {
        // context is ignored here; Chromium's uses it.
        sDataDirectorySuffix = suffix;
    }
}
