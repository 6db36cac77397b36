// Stand-in for Crosswalk's XWalkView (org.xwalk.core): hands its work to an Android WebView child.
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A web view inflated from layouts. Page events of the WebView go to the XWalkResourceClient.
 */
public class XWalkView extends FrameLayout {

    private static final String JAVASCRIPT = "javascript:";

    private final WebView webView;
    private XWalkResourceClient resourceClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new Client());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads url, or the given content with url as its base; a "javascript:" url runs its script
     * in the current page.
     */
    public void load(String url, String content) {
        // A null url with null content reaches url.startsWith below and throws, unlike Crosswalk,
        // whose load does nothing when both url and content are null or empty.
        if (content != null) {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        } else if (url.startsWith(JAVASCRIPT)) {
            webView.evaluateJavascript(url.substring(JAVASCRIPT.length()), null);
        } else {
            webView.loadUrl(url);
        }
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void onShow() {
        webView.onResume();
    }

    public void onHide() {
        webView.onPause();
    }

    public void onDestroy() {
        removeView(webView);
        webView.destroy();
    }

    /** Passes the WebView's page events on to the resource client. */
    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return resourceClient != null
                    && resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (resourceClient != null) {
                resourceClient.onLoadStarted(XWalkView.this, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (resourceClient != null) {
                // Every finished page is reported as frame 0, and only from onPageFinished, unlike
                // Crosswalk, which passes the id of each frame whose document has loaded.
                resourceClient.onDocumentLoadedInFrame(XWalkView.this, 0);
                resourceClient.onLoadFinished(XWalkView.this, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            if (resourceClient != null) {
                resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description,
                        failingUrl);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler,
                                       SslError error) {
            if (resourceClient == null) {
                handler.cancel();
                return;
            }
            resourceClient.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean proceed) {
                    if (Boolean.TRUE.equals(proceed)) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
            }, error);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return resourceClient == null ? null
                    : resourceClient.shouldInterceptLoadRequest(XWalkView.this, url);
        }
    }
}
