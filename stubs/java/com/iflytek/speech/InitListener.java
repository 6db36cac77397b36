// Stand-in for iFlytek's InitListener (com.iflytek.speech): told when a speech engine is ready.
package com.iflytek.speech;

public interface InitListener {

    /** code 0 means the module is ready. */
    void onInit(ISpeechModule module, int code);
}
