// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request, run over HttpURLConnection on a background thread; its callbacks are posted to
 * the main thread.
 */
public class HttpHandler<T> implements Runnable {

    private static final int TIMEOUT_MS = 15 * 1000;
    private static final long LOADING_RATE_MS = 1000;
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "xUtils-http");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String method;
    private final String url;
    private final RequestParams params;
    private final String userAgent;
    private final String target;
    private final boolean autoResume;
    private final RequestCallBack<T> callBack;
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;

    /**
     * Starts the request. target is the file to download to, or null to read the body as a String.
     */
    public HttpHandler(String method, String url, RequestParams params, String userAgent, String target,
            boolean autoResume, RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.userAgent = userAgent;
        this.target = target;
        this.autoResume = autoResume;
        this.callBack = callBack;
        // Starting the request from the constructor is particular to this stub; in xUtils 2 the
        // handler does not start itself, and HttpUtils runs it on its own thread pool once it has
        // been built.
        EXECUTOR.execute(this);
    }

    /** Stops the request; no callback but onCancelled (called here) follows. */
    public void cancel() {
        if (cancelled) {
            return;
        }
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        callBack.onCancelled();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        if (cancelled) {
            return;
        }
        post(() -> callBack.onStart());
        try {
            String requestUrl = url;
            if ("GET".equals(method) && params != null) {
                String query = params.formEncoded();
                if (query.length() > 0) {
                    requestUrl += (url.contains("?") ? "&" : "?") + query;
                }
            }
            boolean cacheable = target == null && "GET".equals(method);
            String cached = cacheable ? HttpUtils.sHttpCache.get(requestUrl) : null;
            if (cached != null) {
                succeed((T) cached);
                return;
            }
            // The stub sends the request over HttpURLConnection, whereas xUtils 2 sends it with
            // Apache's DefaultHttpClient, so no settings of that client apply here.
            HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection = conn;
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            File file = target == null ? null : new File(target);
            long current = autoResume && file.isFile() ? file.length() : 0;
            if (current > 0) {
                conn.setRequestProperty("Range", "bytes=" + current + "-");
            }
            if ("POST".equals(method) && params != null) {
                params.writeTo(conn);
            }
            int code = conn.getResponseCode();
            if (code == 416) {
                throw new HttpException(code, "maybe the file has downloaded completely");
            } else if (code >= 300) {
                throw new HttpException(code, conn.getResponseMessage());
            }
            if (code != 206) {
                current = 0;
            }
            long total = conn.getContentLengthLong();
            if (total > 0) {
                total += current;
            }
            OutputStream out;
            if (file != null) {
                File dir = file.getParentFile();
                if (dir != null) {
                    dir.mkdirs();
                }
                out = new FileOutputStream(file, current > 0);
            } else {
                out = new ByteArrayOutputStream();
            }
            InputStream in = conn.getInputStream();
            try {
                loading(total, current);
                long lastReport = System.currentTimeMillis();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    if (cancelled) {
                        return;
                    }
                    out.write(buf, 0, n);
                    current += n;
                    if (System.currentTimeMillis() - lastReport >= LOADING_RATE_MS) {
                        lastReport = System.currentTimeMillis();
                        loading(total, current);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            loading(Math.max(total, current), current);
            if (file != null) {
                succeed((T) file);
            } else {
                String body = ((ByteArrayOutputStream) out).toString("UTF-8");
                if (cacheable) {
                    HttpUtils.sHttpCache.put(requestUrl, body);
                }
                succeed((T) body);
            }
        } catch (HttpException e) {
            post(() -> callBack.onFailure(e, e.getMessage()));
        } catch (Throwable e) {
            HttpException error = new HttpException(e);
            post(() -> callBack.onFailure(error, error.getMessage()));
        }
    }

    private void loading(long total, long current) {
        if (total > 0) {
            post(() -> callBack.onLoading(total, current, false));
        }
    }

    private void succeed(T result) {
        ResponseInfo<T> info = new ResponseInfo<T>(result);
        post(() -> callBack.onSuccess(info));
    }

    /** Runs r on the main thread unless the request is cancelled by then. */
    private void post(Runnable r) {
        mainHandler.post(() -> {
            if (!cancelled) {
                r.run();
            }
        });
    }
}
