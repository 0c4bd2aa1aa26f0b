/*
 * Every method does nothing unless the public static enabled flag is true; the one-argument forms
 * use the PrinterLog tag.
 */
package net.posprinter.util;

import android.util.Log;

/**
 * The library's log, written to Logcat while POSConnect.openLog has turned it on.
 */
public class PrinterLog {
    private static final String TAG = "PrinterLog";

    /**
     * Off until set; it is read on every call, so a change applies from the next line.
     */
    public static boolean enabled = false;

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d(tag, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        // log writes at verbose level, below debug, so Logcat filtered at debug hides it.
        if (enabled) Log.v(tag, msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e(tag, msg);
    }
}
