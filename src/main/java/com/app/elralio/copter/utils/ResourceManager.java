package com.app.elralio.copter.utils;

import android.content.Context;

import com.app.elralio.copter.R;
import com.app.elralio.copter.app.App;

/**
 * Access to the application context for code that has none of its own.
 */
public class ResourceManager {

    /**
     * The Application; null until App.onCreate has loaded its properties.
     */
    public static Context getContext() {
        // Callers that can run before App.onCreate must check for null.
        return App.getInstance();
    }

    /**
     * The app's name, also the name of its folder on external storage.
     */
    public static String getAppName() {
        // Throws NullPointerException while the context is still null.
        return getContext().getString(R.string.app_name);
    }
}
