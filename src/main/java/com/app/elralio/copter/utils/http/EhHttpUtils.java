/*
 * Sends form POSTs through xUtils HttpUtils and forwards each callback event to an HttpCallback,
 * passing only the response body on success. The varargs post first packs its values into one
 * encoded body parameter. getFileSize asks a URL for its length over a blocking HttpURLConnection.
 */
package com.app.elralio.copter.utils.http;

import com.app.elralio.copter.R;
import com.app.elralio.copter.utils.AuthCodeUtil;
import com.app.elralio.copter.utils.ResourceManager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POST requests to the web API.
 */
public class EhHttpUtils {
    private static final int TIMEOUT = 15 * 1000;

    /**
     * Sends up to three values encoded together with AuthCodeUtil.authCode under the body key
     * R.string.params_keys, as the explicit RequestParams calls do. Missing values are "".
     */
    public static void post(String url, HttpCallback callback, String... params) {
        RequestParams requestParams = new RequestParams();
        // For example post(url, cb, "a") encodes "a", "", "", because param turns a null array, a
        // missing index or a null entry into "".
        String code = AuthCodeUtil.authCode(param(params, 0), param(params, 1), param(params, 2));
        // The key name comes from resources, so ResourceManager.getContext() must already return
        // the Application here.
        requestParams.addBodyParameter(ResourceManager.getContext().getString(R.string.params_keys), code);
        post(url, requestParams, callback);
    }

    public static void post(String url, RequestParams params, final HttpCallback callback) {
        // A new HttpUtils is made for each request, and every event is forwarded one to one, so
        // callback must not be null.
        new HttpUtils().send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
            @Override
            public void onStart() {
                callback.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                callback.onLoading(total, current, isUploading);
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Only the body text reaches the caller; the headers and status in responseInfo
                // are dropped.
                callback.onSuccess(responseInfo.result);
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callback.onFailure(error, msg);
            }

            @Override
            public void onCancelled() {
                callback.onCancelled();
            }
        });
    }

    /**
     * The length of the file at url from the reply headers, or -1 when it cannot be had. Blocks,
     * so it must not run on the main thread.
     */
    public static int getFileSize(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Without an identity encoding the reply may be compressed, and the length would then
            // be unknown or that of the compressed body.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Any status but 200, such as 404 or 206, gives -1 rather than a length.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return -1;
            }
            // getContentLength itself gives -1 when the header is missing or the length exceeds
            // Integer.MAX_VALUE.
            return connection.getContentLength();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String param(String[] params, int index) {
        return params != null && params.length > index && params[index] != null ? params[index] : "";
    }
}
