// Stand-in for iFlytek's SynthesizerListener (com.iflytek.speech): progress of one synthesis.
package com.iflytek.speech;

import android.os.RemoteException;

public interface SynthesizerListener {

    void onSpeakBegin() throws RemoteException;

    void onSpeakPaused() throws RemoteException;

    void onSpeakResumed() throws RemoteException;

    void onBufferProgress(int progress) throws RemoteException;

    void onSpeakProgress(int progress) throws RemoteException;

    /** code 0 means the text was spoken to its end. */
    void onCompleted(int code) throws RemoteException;

    abstract class Stub implements SynthesizerListener {
    }
}
