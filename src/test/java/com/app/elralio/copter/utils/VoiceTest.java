/*
 * Checks which speech engine speaks the home screen's greeting. With the default locale the
 * greeting goes to Android's TextToSpeech. Under zh-rCN it goes to a second engine when the
 * package named by PropertiesUtils.XUNFEI_PACKAGE_NAME is installed. Without that package, a
 * dialog offers the service and ends in an install intent for the downloaded file. Robolectric's
 * TextToSpeech never initialises by itself, so each test brings engines up through engineReady.
 */
package com.app.elralio.copter.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;

import com.app.elralio.copter.Host;
import com.app.elralio.copter.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/** Voice prompts, through Android's speech engine or, in Chinese, the speech service. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends Host.Fixture {
    private static final String WELCOME = "Welcome.";

    @Test
    public void homeGreetsThroughTheSpeechEngine() {
        Host.home();
        TextToSpeech engine = engineReady();
        // Exactly one utterance is expected: the greeting, with nothing spoken besides it.
        assertEquals(Collections.singletonList(WELCOME), shadowOf(engine).getSpokenTextList());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseGreetsThroughTheSpeechServiceWhenItIsInstalled() {
        PackageInfo service = new PackageInfo();
        service.packageName = PropertiesUtils.XUNFEI_PACKAGE_NAME.value();
        // Registering the PackageInfo makes the package manager report the speech service as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
        Host.home();
        TextToSpeech android = engineReady();
        // The second engine must exist only after the first has come up: if both were made at
        // once, both calls would return the same latest instance and assertNotSame would fail.
        TextToSpeech speechService = engineReady();
        assertNotSame(android, speechService);
        assertEquals(Collections.emptyList(), shadowOf(android).getSpokenTextList());
        assertEquals(Collections.singletonList(WELCOME), shadowOf(speechService).getSpokenTextList());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseWithoutTheSpeechServiceOffersItAndDownloadsItForInstall() throws IOException {
        byte[] apk = "a small speech service package".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(Host.WORK, "web/SpeechService.apk").toPath(), apk);
        Host.home();
        engineReady();
        Dialog offer = Host.dialogWith(R.id.btn_yellow, 5000);
        offer.findViewById(R.id.btn_yellow).performClick();
        Intent install = waitForStarted(15000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent's file must hold exactly the bytes written above, so the app fetched
        // that file unchanged.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    /** The speech engine made last comes up, as the system's engine answers its binding. */
    private static TextToSpeech engineReady() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Host.idle();
        return engine;
    }

    private static Intent waitForStarted(long millis) {
        // A lambda cannot assign a local variable, so the one-element array carries out the intent
        // the condition saw.
        Intent[] started = new Intent[1];
        Host.waitUntil("an activity started", () -> (started[0] = Host.nextStarted()) != null, millis);
        return started[0];
    }

}
