// Stand-in for iFlytek's SpeechSynthesizer (com.iflytek.speech): hands its work to Android's TextToSpeech.
package com.iflytek.speech;

import android.content.Context;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechSynthesizer implements ISpeechModule {

    /** iFlytek's normal speed; TextToSpeech's normal rate is 1.0. */
    private static final float NORMAL_SPEED = 50f;

    private final TextToSpeech tts;
    /** Listener of each utterance still under way, by utterance id. */
    private final Map<String, SynthesizerListener> listeners =
            new ConcurrentHashMap<String, SynthesizerListener>();
    private final AtomicInteger nextId = new AtomicInteger();

    /** initListener hears onInit(this, 0) when the engine is ready, another code if it fails. */
    public SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                initListener.onInit(SpeechSynthesizer.this,
                        status == TextToSpeech.SUCCESS ? 0 : status);
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                SynthesizerListener listener = listeners.get(utteranceId);
                try {
                    if (listener != null) {
                        listener.onSpeakBegin();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDone(String utteranceId) {
                completed(utteranceId, 0);
            }

            @Override
            public void onError(String utteranceId) {
                completed(utteranceId, TextToSpeech.ERROR);
            }

            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                listeners.remove(utteranceId);
            }
        });
    }

    private void completed(String utteranceId, int code) {
        SynthesizerListener listener = listeners.remove(utteranceId);
        try {
            if (listener != null) {
                listener.onCompleted(code);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Speaks text at once, dropping what was still being spoken. */
    public void startSpeaking(String text, SynthesizerListener listener) {
        String id = String.valueOf(nextId.incrementAndGet());
        listeners.put(id, listener);
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
    }

    /** Only "speed" (0 to 100, normal 50) is taken; other keys are ignored. */
    public void setParameter(String key, String value) {
        if ("speed".equals(key)) {
            tts.setSpeechRate(Integer.parseInt(value) / NORMAL_SPEED);
        }
    }

    public void stopSpeaking(SynthesizerListener listener) {
        tts.stop();
    }

    /** Releases the engine (the name is the library's own). */
    public void destory() {
        tts.shutdown();
    }
}
