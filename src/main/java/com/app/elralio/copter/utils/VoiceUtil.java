/*
 * Wraps text-to-speech behind one shared instance. init creates an Android TextToSpeech engine,
 * and its onInit callback checks the app locale. For a Chinese locale it sets up the iFlytek
 * SpeechSynthesizer, first starting an install of its service if that service is missing;
 * otherwise it switches the Android engine to US English. speak prefers the iFlytek synthesizer
 * once it exists and falls back to the Android engine. A welcome message is spoken once per app
 * cache, keyed "isInitVoice", and Destroy stops and releases whichever engines were created.
 */
package com.app.elralio.copter.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.app.elralio.copter.R;
import com.app.elralio.copter.app.App;
import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.SpeechSynthesizer;
import com.iflytek.speech.SpeechUtility;
import com.iflytek.speech.SynthesizerListener;
import com.lidroid.xutils.util.LogUtils;

import java.util.Locale;

public class VoiceUtil implements TextToSpeech.OnInitListener {

    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static VoiceUtil util = new VoiceUtil();
    static boolean isInit = false;
    /**
     * Set by init and used as the context for the installer and the iFlytek objects.
     */
    Activity activity;
    private ApkInstaller mInstaller;


    private VoiceUtil() {

    }

    private TextToSpeech tts;
    private SharedPreferences mSharedPreferences;
    // 语音合成对象
    private SpeechSynthesizer mTts;

    public static VoiceUtil getInstance() {
        return util;
    }

    /**
     * The installer is created once, bound to the first activity passed; later activity arguments
     * are ignored.
     */
    public ApkInstaller getInstaller(Activity activity) {
        if (mInstaller == null)
            mInstaller = new ApkInstaller(activity);
        return mInstaller;
    }

    /**
     * Returns -1 when the iFlytek path is taken or no engine exists yet; only the Android path
     * returns the engine's own result. QUEUE_FLUSH drops any utterances still pending.
     */
    public int speak(String text) {
        int re = -1;
        if (mTts != null) {
            mTts.startSpeaking(text, mTtsListener);
            LogUtils.d("mTts");
        } else if (tts != null) {
            re = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            LogUtils.d("tts");
        }
        return re;
    }

    /**
     * Returns -101 unless isChinese has already run (it sets locale) and the locale is not
     * Chinese; only then is text appended with QUEUE_ADD.
     */
    public int speakQueue(String text) {
        int re = -101;
        if (locale != null) {
            if (!isChinese()) {
                LogUtils.d(text);
                re = tts.speak(text, TextToSpeech.QUEUE_ADD, null);
            }
        }
        return re;
    }

    Locale locale;

    /**
     * Compares only country codes, so zh_CN matches Locale.CHINA while the language part is never
     * checked; it also refreshes the cached locale field.
     */
    public boolean isChinese() {
        locale = App.getInstance().getResources()
                .getConfiguration().locale;
        return Locale.CHINA.getCountry().equals(locale.getCountry())
                || Locale.CHINESE.getCountry().equals(locale.getCountry());
    }

    /**
     * Engine creation is asynchronous: speak does nothing useful until onInit has run.
     */
    public void init(Activity activity) {
        this.activity = activity;
        tts = new TextToSpeech(activity, this);
    }

    private void initChineseVoice() {
        SpeechUtility.getUtility(activity).setAppid("YOUR_IFLYTEK_APP_ID");
        mTts = new SpeechSynthesizer(activity, new InitListener() {
            @Override
            public void onInit(ISpeechModule arg0, int code) {
                // Code 0 is success; the cache key makes later initialisations skip the welcome,
                // and the speed is set only after the welcome has started.
                if (code == 0) {
                    if (!App.getInstance().getCache().containsKey("isInitVoice")) {
                        String therein = App.getInstance().getString(R.string.wellcome_message);
                        mTts.startSpeaking(therein, mTtsListener);
                        App.getInstance().getCache().put("isInitVoice", "");
                    }
                    //音速
                    mTts.setParameter("speed", "75");
                }
            }
        });
    }

    /**
     * If the iFlytek service is missing, install is started and mTts stays null, so speak keeps
     * using the Android engine, whose language was never set here.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (isChinese()) {
                if (!getInstaller(activity).checkSpeechServiceInstall()) {

                    getInstaller(activity).install();


                } else {
                    initChineseVoice();
                }
            } else {


                // Every non-Chinese locale is spoken in US English.
                tts.setLanguage(Locale.US);


                if (!App.getInstance().getCache().containsKey("isInitVoice")) {

                    String therein = App.getInstance().getString(R.string.wellcome_message);

                    speak(therein);
                    App.getInstance().getCache().put("isInitVoice", "");
                }


            }
        } else {
            Log.e("TTS", "Initilization Failed!");
        }

    }


    /**
     * 合成回调监听。 语音合成朗读的监听器
     */
    private SynthesizerListener mTtsListener = new SynthesizerListener.Stub() {
        // All callbacks are empty; the listener is only handed to startSpeaking and stopSpeaking.
        @Override
        public void onSpeakBegin() throws RemoteException {

        }

        @Override
        public void onSpeakPaused() throws RemoteException {

        }

        @Override
        public void onSpeakResumed() throws RemoteException {

        }

        @Override
        public void onBufferProgress(int i) throws RemoteException {

        }

        @Override
        public void onSpeakProgress(int i) throws RemoteException {

        }

        @Override
        public void onCompleted(int i) throws RemoteException {

        }
    };

    /**
     * Null checks let this run when either engine was never created.
     */
    public void Destroy() {
        LogUtils.d("voice destroy");
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (mTts != null) {
            mTts.stopSpeaking(mTtsListener);
            // 退出时释放连接
            mTts.destory();
        }
    }


}
