/*
 * After init replaces the default uncaught-exception handler with this one, every uncaught
 * exception first builds an in-memory report (version, model, OS release, thread name, full stack
 * trace) and writes it to a time-named file, then reaches the handler saved at init. Nothing is
 * recorded for crashes before init, and context stays null until then.
 */
package com.app.elralio.copter.app;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.app.elralio.copter.utils.ResourceManager;
import com.app.elralio.copter.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception, with the app version and the device, to a file in
 * CrashFilePath, then hands it on to the handler that was in place before (which ends the
 * process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The app's crash folder on external storage, with a trailing separator.
     */
    public static String CrashFilePath = new File(Environment.getExternalStorageDirectory(),
            ResourceManager.getAppName() + File.separator + "crash").getAbsolutePath() + File.separator;

    private static CrashHandler instance;

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    /**
     * Synchronized so two first calls racing on different threads still create only one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        // The application context is kept because this singleton lives as long as the process,
        // longer than any activity passed in.
        this.context = context.getApplicationContext();
        // Must be read before the next line replaces it, or the previous handler would be lost.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashInfo(thread, ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private void saveCrashInfo(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String version = "";
        // A failed version lookup leaves the field empty; the report is still written.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        pw.println("version : " + version);
        pw.println("model : " + Build.MODEL + " , os : " + Build.VERSION.RELEASE);
        pw.println("thread : " + thread.getName());
        // Writes the causes too, not just the top exception.
        ex.printStackTrace(pw);
        pw.flush();
        // Names change each second; Locale.US keeps the digits ASCII whatever the device language.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        try {
            // A write failure is only logged, so the previous handler still runs.
            FileUtils.writeFile(sw.toString(), new File(CrashFilePath, "crash-" + time + ".log"), false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
