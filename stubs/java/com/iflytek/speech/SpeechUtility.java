// Stand-in for iFlytek's SpeechUtility (com.iflytek.speech): holds the app id.
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility sUtility;

    private String appid;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility getUtility(Context context) {
        if (sUtility == null) {
            sUtility = new SpeechUtility();
        }
        return sUtility;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }
}
