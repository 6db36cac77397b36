package com.app.elralio.copter.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key/value settings of the app, kept in one SharedPreferences file.
 */
public class PreferenceUtil {
    private static final String PREFERENCE_NAME = "copter_preference";

    private static SharedPreferences getPreferences() {
        // Fetched on every call. Before App.onCreate, getContext() is null and this throws
        // NullPointerException.
        return ResourceManager.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key is absent.
     */
    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(String key, String value) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * 0 when the key is absent.
     */
    public static int getInt(String key) {
        // A stored 0 and a missing key cannot be told apart.
        return getPreferences().getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }
}
