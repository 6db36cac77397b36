// Stands in for xUtils 2 (com.lidroid.xutils), which no registry serves.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images from http URLs or local file paths on a background thread and shows them in views.
 */
public class BitmapUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread thread = new Thread(r, "xUtils-bitmap");
        thread.setDaemon(true);
        return thread;
    });
    /** The last uri asked for per view, so that an earlier load finishing late is not shown. */
    private static final Map<View, String> LATEST = new WeakHashMap<View, String>();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BitmapUtils(Context context) {
        this.context = context;
    }

    /** Shows the image as the ImageView's bitmap, or as the background of another view. */
    public <T extends View> void display(final T container, final String uri) {
        if (container == null || TextUtils.isEmpty(uri)) {
            return;
        }
        synchronized (LATEST) {
            LATEST.put(container, uri);
        }
        // Each call reads and decodes the image again; xUtils' BitmapUtils keeps memory and disk
        // caches, and none exist here.
        EXECUTOR.execute(() -> {
            final Bitmap bitmap;
            try {
                bitmap = decode(uri);
            } catch (IOException e) {
                // A failure is only logged and no failure image is set, whereas xUtils can show
                // one configured with configDefaultLoadFailedImage.
                Log.e("BitmapUtils", "load failed: " + uri, e);
                return;
            }
            if (bitmap == null) {
                return;
            }
            mainHandler.post(() -> {
                synchronized (LATEST) {
                    if (!uri.equals(LATEST.get(container))) {
                        return;
                    }
                }
                if (container instanceof ImageView) {
                    ((ImageView) container).setImageBitmap(bitmap);
                } else {
                    container.setBackground(new BitmapDrawable(context.getResources(), bitmap));
                }
            });
        });
    }

    /** Decodes the image, sampled down to about the screen's size. */
    private Bitmap decode(String uri) throws IOException {
        byte[] data = uri.startsWith("http://") || uri.startsWith("https://") ? fetch(uri) : null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, data, options);
        DisplayMetrics screen = context.getResources().getDisplayMetrics();
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= screen.widthPixels
                && options.outHeight / (options.inSampleSize * 2) >= screen.heightPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return decode(uri, data, options);
    }

    private static Bitmap decode(String path, byte[] data, BitmapFactory.Options options) {
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                : BitmapFactory.decodeFile(path, options);
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15 * 1000);
        conn.setReadTimeout(15 * 1000);
        try {
            if (conn.getResponseCode() >= 300) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
