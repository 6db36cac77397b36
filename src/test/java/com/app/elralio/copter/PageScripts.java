package com.app.elralio.copter;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's web view, keeping every script the app runs in a page (Robolectric runs none). */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    /**
     * One list for every web view, and never cleared here; copy-on-write lets a test read it while
     * scripts are added.
     */
    public static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Robolectric's own handling still runs after the script is recorded.
        super.evaluateJavascript(script, callback);
    }
}
