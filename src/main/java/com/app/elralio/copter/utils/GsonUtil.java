/*
 * Holds one Gson instance, created at class load and returned on every call.
 */
package com.app.elralio.copter.utils;

import com.google.gson.Gson;

public class GsonUtil {
    static Gson gson = new Gson();

    public static Gson getGson(){
        return  gson;
    }
}
