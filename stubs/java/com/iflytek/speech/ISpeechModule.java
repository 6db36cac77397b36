// Stand-in for iFlytek's ISpeechModule (com.iflytek.speech): a speech engine handed to InitListener.
package com.iflytek.speech;

public interface ISpeechModule {
}
