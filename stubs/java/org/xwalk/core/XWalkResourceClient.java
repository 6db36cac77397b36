// Stand-in for Crosswalk's XWalkResourceClient (org.xwalk.core): page callbacks of an XWalkView.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

/**
 * Called by XWalkView from its WebView's client. The defaults load every URL, refuse SSL errors
 * and intercept nothing.
 */
public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadStarted(XWalkView view, String url) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onDocumentLoadedInFrame(XWalkView view, long frameId) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description,
                                    String failingUrl) {
    }

    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback,
                                   SslError error) {
        // Refuses at once in this stub, where Crosswalk's default asks the user in a dialog.
        callback.onReceiveValue(false);
    }

    public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
        return null;
    }
}
