/*
 * Builds one-line diagnostics and hands them to XbcLog under the XbcLifecycle tag. They cover
 * lifecycle events (with the activity's identity hash and WebView state), memory-pressure
 * callbacks and process starts (with heap figures), and resume-cover events. Two private helpers
 * build the shared WebView and heap fragments. scheduleResumeSnapshots logs the WebView state
 * again on the main looper, once at each delay after a return.
 */
package com.mellerex.xbc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.tencent.smtt.sdk.WebView;

/**
 * Diagnostic lines about the activity's lifecycle, the resume cover, memory and processes,
 * written through XbcLog.
 */
public final class XbcLifecycleLog {
    private static final String TAG = "XbcLifecycle";
    /** Delays of the WebView snapshots after a return from the background. */
    private static final long[] SNAPSHOT_DELAYS_MS = {300, 1000, 3000};

    private XbcLifecycleLog() {
    }

    public static void logLifecycle(Activity activity, WebView webView, String event, boolean fromRecreate, String extra) {
        // pageLoaded is false for any activity that is not a MainActivity, so other activities can
        // be logged without a failing cast.
        boolean pageLoaded = activity instanceof MainActivity && ((MainActivity) activity).isWebPageLoadedForDiag();
        // The hex identity hash tells activity instances apart, for example the old and the new
        // instance across a recreate.
        XbcLog.i(TAG, event + " activity=" + Integer.toHexString(System.identityHashCode(activity))
                + " recreate=" + fromRecreate + " pageLoaded=" + pageLoaded
                + " " + webViewState(webView) + " " + extra);
    }

    public static void logTrimMemory(int level) {
        XbcLog.w(TAG, "onTrimMemory level=" + level + " " + memory());
    }

    public static void logLowMemory() {
        XbcLog.w(TAG, "onLowMemory " + memory());
    }

    public static void scheduleResumeSnapshots(WebView webView) {
        // Posting to the main looper runs the WebView getters on the UI thread. Each of the three
        // runnables captures the WebView until it runs, the last at 3000 ms.
        Handler handler = new Handler(Looper.getMainLooper());
        for (long delay : SNAPSHOT_DELAYS_MS) {
            handler.postDelayed(() -> XbcLog.d(TAG, "resumeSnapshot +" + delay + "ms " + webViewState(webView)), delay);
        }
    }

    public static void logCover(String event, String detail) {
        XbcLog.d(TAG, "cover " + event + " " + detail);
    }

    public static void logProcessStart(String processName) {
        XbcLog.i(TAG, "process start name=" + processName + " pid=" + Process.myPid() + " " + memory());
    }

    private static String webViewState(WebView webView) {
        // A null WebView is logged as text instead of being dereferenced, so callers may log
        // before the view exists.
        if (webView == null) {
            return "webView=null";
        }
        return "url=" + webView.getUrl() + " progress=" + webView.getProgress()
                + " size=" + webView.getWidth() + "x" + webView.getHeight()
                + " shown=" + webView.isShown();
    }

    private static String memory() {
        Runtime rt = Runtime.getRuntime();
        // Used heap is total minus free, in whole megabytes by integer division: 52,428,800 used
        // bytes gives 50.
        return "heapUsedMb=" + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + " heapMaxMb=" + rt.maxMemory() / (1024 * 1024);
    }
}
