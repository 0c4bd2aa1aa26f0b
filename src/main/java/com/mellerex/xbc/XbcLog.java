/*
 * Mirrors every log call to Logcat. Once init has set the file, each call also appends a
 * timestamped line, plus any stack trace, to that file; before init only Logcat gets the line.
 * init and write are synchronized on the class, so lines from different threads don't interleave,
 * and the file is reopened in append mode for every line. installUncaughtHandler places its
 * handler in front of whatever default handler was already set.
 */
package com.mellerex.xbc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: every line goes to Logcat, and after init also to xbc.log in the app's files dir.
 */
public final class XbcLog {
    /**
     * Null until init; write checks it, so logging before init is allowed and reaches Logcat only.
     */
    private static File logFile;

    private XbcLog() {
    }

    public static synchronized void init(Context context) {
        logFile = new File(context.getFilesDir(), "xbc.log");
    }

    /** Records an uncaught exception in the log file, then hands it on to the previous handler. */
    public static void installUncaughtHandler() {
        // The previous handler is captured before being replaced so the crash still reaches it.
        // Installing twice logs each crash twice, because the second handler wraps the first.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e("Crash", "uncaught exception in thread " + thread.getName(), e);
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg, null);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg, null);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
        write("W", tag, msg, null);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        write("W", tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        write("E", tag, msg, tr);
    }

    private static synchronized void write(String level, String tag, String msg, Throwable tr) {
        if (logFile == null) {
            return;
        }
        // Append mode keeps earlier lines, and try-with-resources closes and flushes the writer
        // after every line.
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            out.println(time + " " + level + "/" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace(out);
            }
        } catch (IOException e) {
            // A failed write is reported through Log directly rather than through w, so it cannot
            // recurse into write.
            Log.w("XbcLog", "log file: " + e.getMessage());
        }
    }
}
