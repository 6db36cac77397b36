// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpCache;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;

/**
 * Sends requests and downloads files on background threads (see HttpHandler).
 */
public class HttpUtils {

    /** Bodies of GET requests made with send, served again for 60 seconds unless cleared. */
    public static final HttpCache sHttpCache = new HttpCache();

    private final String userAgent;

    public HttpUtils() {
        this(null);
    }

    public HttpUtils(String userAgent) {
        this.userAgent = userAgent;
    }

    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestCallBack<T> callBack) {
        return send(method, url, null, callBack);
    }

    /** The result is the response body as a String. */
    public <T> HttpHandler<T> send(HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
        return new HttpHandler<T>(method.name(), url, params, userAgent, null, false, callBack);
    }

    public HttpHandler<File> download(String url, String target, RequestCallBack<File> callBack) {
        return download(url, target, false, callBack);
    }

    /** GETs url into the file target; with autoResume a partly present file is continued with a Range request. */
    public HttpHandler<File> download(String url, String target, boolean autoResume, RequestCallBack<File> callBack) {
        return new HttpHandler<File>("GET", url, null, userAgent, target, autoResume, callBack);
    }
}
