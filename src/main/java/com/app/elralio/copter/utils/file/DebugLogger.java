/*
 * Each writeLog call sends the message to LogUtils.d, then appends it with a timestamp through
 * FileUtils.writeFile, which creates the log folder on first use. A failed write is only printed,
 * so logging never throws to the caller.
 */
package com.app.elralio.copter.utils.file;

import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to log/debug.log in the app's folder on external storage, and to
 * the logcat.
 */
public class DebugLogger {
    private static final String LOG_FILE_NAME = "debug.log";

    /**
     * SimpleDateFormat keeps internal state, so this shared instance relies on writeLog being
     * synchronized, which also keeps lines from one instance from interleaving.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public synchronized void writeLog(String message) {
        LogUtils.d(message);
        String line = dateFormat.format(new Date()) + " " + message + "\n";
        try {
            FileUtils.writeFile(line, new File(new File(ConfigFile.CONFIG_SD_PATH, "log"), LOG_FILE_NAME), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
