/*
 * Hides the page behind a still image while the activity comes back to the foreground. On pause it
 * copies the window's content area into a bitmap, keeps it in memory and in the cache directory,
 * and on start or restart it shows that frame in an ImageView. On resume it removes the overlay
 * once the WebView has drawn and its hardware layer shows non-black pixels, or after a timeout. A
 * generation counter, bumped on each resume and each hide, lets every posted callback and draw
 * listener notice it is stale and stop. Nothing is captured or shown until the page is marked
 * loaded.
 */
package com.mellerex.xbc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 回到前台时的快照覆盖层，遮掩 WebView 恢复过程中的闪动。
 */
public final class ResumeCoverHelper {

    private static final String TAG = "ResumeCoverHelper";
    /**
     * A single file in the cache directory, overwritten by each accepted capture and read back
     * when no usable frame is in memory.
     */
    private static final String DISK_FRAME_NAME = "last_frame_v4.jpg";
    /** 像素亮度阈值：高于此值视为有内容 */
    private static final int LUMINANCE_THRESHOLD = 18;
    /** 采样点中至少多少比例不是黑色，才允许关闭覆盖层 */
    private static final float MIN_NON_BLACK_RATIO = 0.04f;

    private final Activity activity;
    private final WebView webView;
    private final ImageView resumeCover;
    /**
     * PixelCopy results, delayed polls and the timeout are all delivered through this handler, so
     * they run on the main looper like the lifecycle calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Last accepted snapshot; the cover may be drawing it, so it is only recycled through
     * replaceMemoryFrame while the cover is hidden.
     */
    private Bitmap memoryFrame;
    private boolean pageLoaded;
    /**
     * Every scheduled callback captures the value current when it was posted and does nothing once
     * this has moved on; both resume and hideCoverImmediate increment it.
     */
    private int dismissGeneration;
    private long resumeAtElapsed;
    private long coverShownAtElapsed;
    /**
     * Keeps at most one SurfaceView PixelCopy probe outstanding at a time.
     */
    private boolean pixelProbeInFlight;
    /**
     * Logical cover state; dismissCover clears it before any fade ends, so the view can still be
     * VISIBLE while this is false.
     */
    private boolean coverVisible;
    private boolean hasCompletedResumeOnce;

    /**
     * The cover starts GONE and unfocusable; it is clickable only if the rules say so, and they
     * currently return false, so touches reach the page beneath.
     */
    public ResumeCoverHelper(Activity activity, WebView webView, ImageView resumeCover) {
        this.activity = activity;
        this.webView = webView;
        this.resumeCover = resumeCover;
        if (resumeCover != null) {
            resumeCover.setClickable(ResumeCoverRules.shouldBlockClicks());
            resumeCover.setFocusable(false);
            resumeCover.setVisibility(View.GONE);
        }
    }

    /**
     * Clearing the flag also drops any cover at once, because a frame of a previous page must not
     * be shown over a page that is not loaded.
     */
    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
        if (!pageLoaded) {
            hideCoverImmediate();
        }
    }

    /**
     * The capture is requested before any WebView pause so the copy reflects the live page; when
     * there is no page or view only the pause step runs, and current rules disable it.
     */
    public void onActivityPause() {
        if (!pageLoaded || webView == null || resumeCover == null) {
            if (ResumeCoverRules.shouldPauseWebViewOnBackground()) {
                pauseWebView();
            }
            return;
        }
        captureWindowFrameAsync();
        if (ResumeCoverRules.shouldPauseWebViewOnBackground()) {
            pauseWebView();
        }
    }

    public void onActivityStart() {
        showCoverFromCache();
    }

    /**
     * If start and restart are both called, whichever runs second returns early at the visibility
     * check in showCoverFromCache.
     */
    public void onActivityRestart() {
        showCoverFromCache();
        if (coverVisible && ResumeCoverRules.shouldPauseWebViewOnBackground()) {
            resumeWebView();
        }
    }

    /**
     * Under current rules the WebView is only invalidated here, which forces a fresh draw that
     * waitForWebViewDraws can observe.
     */
    public void onActivityResume() {
        if (ResumeCoverRules.shouldPauseWebViewOnBackground()) {
            resumeWebView();
        } else if (webView != null) {
            try {
                webView.invalidate();
            } catch (Throwable t) {
                XbcLog.w(TAG, "invalidate: " + t.getMessage());
            }
        }
        if (!pageLoaded || resumeCover == null) {
            return;
        }
        if (!coverVisible) {
            return;
        }
        // A new generation cancels the polls, listeners and timeout left from any earlier resume
        // that have not finished.
        resumeAtElapsed = SystemClock.elapsedRealtime();
        dismissGeneration++;
        if (!hasCompletedResumeOnce) {
            XbcLifecycleLog.logCover("resumeColdGpu", "expect=first_in_session");
        }
        scheduleDismissPoll(dismissGeneration);
    }

    /**
     * Clearing pixelProbeInFlight lets the next generation probe at once; a late PixelCopy result
     * from the old probe then fails its generation check.
     */
    public void hideCoverImmediate() {
        if (resumeCover == null) {
            return;
        }
        coverVisible = false;
        pixelProbeInFlight = false;
        dismissGeneration++;
        resumeCover.animate().cancel();
        resumeCover.setAlpha(1f);
        resumeCover.setVisibility(View.GONE);
    }

    private void pauseWebView() {
        if (webView == null) {
            return;
        }
        try {
            webView.onPause();
            webView.pauseTimers();
        } catch (Throwable t) {
            XbcLog.w(TAG, "pauseWebView: " + t.getMessage());
        }
    }

    /**
     * The invalidate after resuming requests a redraw so the draw listener has something to count.
     */
    private void resumeWebView() {
        if (webView == null) {
            return;
        }
        try {
            webView.onResume();
            webView.resumeTimers();
            webView.invalidate();
        } catch (Throwable t) {
            XbcLog.w(TAG, "resumeWebView: " + t.getMessage());
        }
    }

    /**
     * 截图时只保留页面内容区域，上下裁掉状态栏和导航栏透出的黑边。
     */
    private void captureWindowFrameAsync() {
        // Bitmap ownership: on failure or rejection the listener recycles it. On success it
        // becomes memoryFrame (the previous frame is recycled unless the cover shows it) and is
        // also written to disk on the main thread.
        Window window = activity.getWindow();
        View decor = window != null ? window.getDecorView() : null;
        // Before the first layout the decor has no size and there is nothing to copy.
        if (decor == null || decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            XbcLifecycleLog.logCover("snapshotSkip", "reason=decor_not_ready");
            return;
        }
        int width = decor.getWidth();
        int height = decor.getHeight();
        // Prefers the bounds of the frameLayout view and falls back to the window minus its
        // system-bar insets.
        Rect contentRect = getContentCaptureRect(decor, width, height);
        if (contentRect == null || contentRect.width() <= 0 || contentRect.height() <= 0) {
            XbcLifecycleLog.logCover("snapshotSkip", "reason=capture_rect_invalid");
            return;
        }
        String source = getCaptureSourceLabel(decor, contentRect);
        // The destination matches the source rect, so PixelCopy copies at one-to-one scale.
        Bitmap bitmap = Bitmap.createBitmap(contentRect.width(), contentRect.height(), Bitmap.Config.ARGB_8888);
        try {
            PixelCopy.OnPixelCopyFinishedListener listener = result -> {
                if (result != PixelCopy.SUCCESS) {
                    bitmap.recycle();
                    XbcLifecycleLog.logCover("snapshotFail", "pixelCopy=" + result);
                    return;
                }
                if (!isBitmapUseful(bitmap)) {
                    bitmap.recycle();
                    XbcLifecycleLog.logCover("snapshotReject", "reason=all_black");
                    return;
                }
                replaceMemoryFrame(bitmap);
                saveFrameToDisk(bitmap);
                // For example, a 2400-pixel-high window whose content ends at 2280 logs
                // cropBottom=120.
                int bottomCrop = height - contentRect.bottom;
                XbcLifecycleLog.logCover("snapshotOk", "size=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                        + " source=" + source
                        + " cropTop=" + contentRect.top
                        + " cropBottom=" + bottomCrop);
            };
            // When the rect covers the whole window the overload without a source rect is used.
            if (contentRect.left == 0 && contentRect.top == 0
                    && contentRect.right == width && contentRect.bottom == height) {
                PixelCopy.request(window, bitmap, listener, mainHandler);
            } else {
                PixelCopy.request(window, contentRect, bitmap, listener, mainHandler);
            }
        } catch (Throwable t) {
            bitmap.recycle();
            XbcLifecycleLog.logCover("snapshotFail", "error=" + t.getMessage());
        }
    }

    /**
     * getLocationInWindow gives window coordinates, the same space PixelCopy expects for its
     * source rect.
     */
    private Rect getContentCaptureRect(View decor, int width, int height) {
        View content = activity.findViewById(R.id.frameLayout);
        if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
            int[] loc = new int[2];
            content.getLocationInWindow(loc);
            Rect rect = new Rect(loc[0], loc[1], loc[0] + content.getWidth(), loc[1] + content.getHeight());
            if (rect.width() > 0 && rect.height() > 0) {
                return rect;
            }
        }
        return getContentCaptureRectFromInsets(decor, width, height);
    }

    /**
     * Rebuilds the frameLayout rect and compares it with the chosen one, only to label the log
     * entry.
     */
    private static String getCaptureSourceLabel(View decor, Rect rect) {
        if (decor == null || rect == null) {
            return "inset";
        }
        View content = decor.findViewById(R.id.frameLayout);
        if (content != null && content.getWidth() > 0 && content.getHeight() > 0) {
            int[] loc = new int[2];
            content.getLocationInWindow(loc);
            Rect contentRect = new Rect(loc[0], loc[1], loc[0] + content.getWidth(), loc[1] + content.getHeight());
            if (contentRect.equals(rect)) {
                return "frameLayout";
            }
        }
        return "inset";
    }

    /**
     * Example: a 1080x2400 window with a 80-pixel status bar and a 120-pixel navigation bar gives
     * Rect(0, 80, 1080, 2280), a 1080x2200 capture.
     */
    private static Rect getContentCaptureRectFromInsets(View decor, int width, int height) {
        if (decor == null || width <= 0 || height <= 0) {
            return null;
        }
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        // From API 30 the display cutout is included with the system bars; older releases use the
        // system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = decor.getRootWindowInsets();
            if (insets != null) {
                Insets systemBars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                top = systemBars.top;
                bottom = systemBars.bottom;
                left = systemBars.left;
                right = systemBars.right;
            }
        } else {
            //noinspection deprecation
            WindowInsets insets = decor.getRootWindowInsets();
            if (insets != null) {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
                left = insets.getSystemWindowInsetLeft();
                right = insets.getSystemWindowInsetRight();
            }
        }

        // With no insets reported, the visible display frame, converted from screen coordinates by
        // subtracting the decor's screen position, decides the margins; each margin is clamped at
        // zero.
        if (top == 0 && bottom == 0 && left == 0 && right == 0) {
            Rect visibleRect = new Rect();
            decor.getWindowVisibleDisplayFrame(visibleRect);
            int[] loc = new int[2];
            decor.getLocationOnScreen(loc);
            left = Math.max(0, visibleRect.left - loc[0]);
            top = Math.max(0, visibleRect.top - loc[1]);
            right = Math.max(0, width - (visibleRect.right - loc[0]));
            bottom = Math.max(0, height - (visibleRect.bottom - loc[1]));
        }

        int captureWidth = width - left - right;
        int captureHeight = height - top - bottom;
        // Insets larger than the window fall back to copying the whole window rather than an empty
        // or inverted rect.
        if (captureWidth <= 0 || captureHeight <= 0) {
            return new Rect(0, 0, width, height);
        }
        return new Rect(left, top, left + captureWidth, top + captureHeight);
    }

    private void showCoverFromCache() {
        if (!pageLoaded || resumeCover == null) {
            return;
        }
        // Already showing, so a second start or restart keeps the current image and timestamp.
        if (coverVisible && resumeCover.getVisibility() == View.VISIBLE) {
            return;
        }
        Bitmap frame = memoryFrame;
        boolean fromDisk = false;
        // A missing or recycled in-memory frame is replaced by the disk copy, which then becomes
        // the memory frame.
        if (frame == null || frame.isRecycled()) {
            frame = loadFrameFromDisk();
            fromDisk = frame != null;
            if (frame != null) {
                replaceMemoryFrame(frame);
            }
        }
        boolean splashVisible = isSplashVisible();
        // A mostly black frame is treated as no frame, the same test applied at capture time.
        boolean hasFrame = frame != null && !frame.isRecycled() && isBitmapUseful(frame);
        if (!ResumeCoverRules.shouldShowCover(hasFrame, splashVisible)) {
            XbcLifecycleLog.logCover("coverSkip", splashVisible ? "reason=splash_visible" : "reason=no_valid_frame");
            return;
        }
        resumeCover.setImageDrawable(null);
        resumeCover.setImageBitmap(frame);
        resumeCover.setBackgroundColor(Color.TRANSPARENT);
        // Alpha is reset in case a fade was cut short by hideCoverImmediate or a new show.
        resumeCover.setAlpha(1f);
        resumeCover.setVisibility(View.VISIBLE);
        coverVisible = true;
        // Used by dismissCover to log how long the cover stayed up.
        coverShownAtElapsed = SystemClock.elapsedRealtime();
        XbcLifecycleLog.logCover("coverShown", "source=" + (fromDisk ? "disk" : "memory"));
    }

    private boolean isSplashVisible() {
        View splash = activity.findViewById(R.id.splashImage);
        return splash != null && splash.getVisibility() == View.VISIBLE;
    }

    /**
     * Starts three independent paths for the same generation: waiting for a draw, a fixed timeout,
     * and periodic pixel probes; whichever calls dismissCover first wins, and the rest find
     * coverVisible false.
     */
    private void scheduleDismissPoll(int generation) {
        long minBeforeMs = ResumeCoverRules.minResumeBeforeDismissMs();
        if (minBeforeMs <= 0) {
            waitForWebViewDraws(generation);
        } else {
            mainHandler.postDelayed(() -> waitForWebViewDraws(generation), minBeforeMs);
        }
        // The timeout closes the cover even if the WebView never draws usable pixels, currently
        // after 800 ms.
        mainHandler.postDelayed(() -> {
            if (generation == dismissGeneration && coverVisible) {
                dismissCover(generation, SystemClock.elapsedRealtime() - resumeAtElapsed, "timeout");
            }
        }, ResumeCoverRules.maxCoverMs());

        if (ResumeCoverRules.shouldDismissOnlyWhenPixelsUseful()) {
            schedulePixelProbes(generation);
        }
    }

    /**
     * The runnable reposts itself every 80 ms, held in an array so the anonymous class can refer
     * to itself, and stops when the generation changes or the cover is gone.
     */
    private void schedulePixelProbes(int generation) {
        final Runnable[] probe = new Runnable[1];
        probe[0] = new Runnable() {
            @Override
            public void run() {
                if (generation != dismissGeneration || !coverVisible) {
                    return;
                }
                probeWebViewPixels(generation, 0, null);
                if (generation == dismissGeneration && coverVisible) {
                    mainHandler.postDelayed(this, 80L);
                }
            }
        };
        mainHandler.postDelayed(probe[0], 80L);
    }

    /**
     * Counts WebView draws for this generation; once enough have happened it either probes the
     * pixels or dismisses, depending on the rules.
     */
    private void waitForWebViewDraws(int generation) {
        if (generation != dismissGeneration || !coverVisible || webView == null) {
            return;
        }
        ViewTreeObserver observer = webView.getViewTreeObserver();
        // A dead observer can never report draws, so the cover is dismissed at once rather than
        // left to the timeout.
        if (!observer.isAlive()) {
            dismissCover(generation, SystemClock.elapsedRealtime() - resumeAtElapsed, "no_observer");
            return;
        }
        final int[] drawCount = {0};
        final ViewTreeObserver.OnDrawListener[] holder = new ViewTreeObserver.OnDrawListener[1];
        holder[0] = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // ViewTreeObserver rejects removing an OnDrawListener from inside onDraw, so
                // removal is posted to run after the draw.
                if (generation != dismissGeneration || !coverVisible) {
                    mainHandler.post(() -> removeDrawListenerSafely(holder[0]));
                    return;
                }
                drawCount[0]++;
                // Currently a single draw is enough to go on.
                if (drawCount[0] < ResumeCoverRules.dismissDrawCount()) {
                    return;
                }
                final int drawCountSnapshot = drawCount[0];
                mainHandler.post(() -> {
                    if (generation != dismissGeneration || !coverVisible) {
                        removeDrawListenerSafely(holder[0]);
                        return;
                    }
                    // Under current rules this path is taken; the listener stays attached so each
                    // later draw posts another probe until one succeeds or the generation ends.
                    if (ResumeCoverRules.shouldDismissOnlyWhenPixelsUseful()) {
                        probeWebViewPixels(generation, drawCountSnapshot, holder[0]);
                        return;
                    }
                    removeDrawListenerSafely(holder[0]);
                    long resumeDelta = SystemClock.elapsedRealtime() - resumeAtElapsed;
                    long minAfter = ResumeCoverRules.minDismissAfterResumeMs();
                    // If dismissing now would be earlier than the minimum after resume, the rest
                    // of the wait is posted; the rule returns 0, so this branch is not taken
                    // today.
                    if (minAfter > 0 && resumeDelta < minAfter) {
                        mainHandler.postDelayed(() -> {
                            long delta2 = SystemClock.elapsedRealtime() - resumeAtElapsed;
                            dismissCover(generation, delta2, "draw_ready count=" + drawCountSnapshot);
                        }, minAfter - resumeDelta);
                        return;
                    }
                    dismissCover(generation, resumeDelta, "draw_ready count=" + drawCountSnapshot);
                });
            }
        };
        observer.addOnDrawListener(holder[0]);
    }

    /**
     * 读取 WebView 硬件层（TextureView / SurfaceView）的像素，有内容时才关闭覆盖层。
     */
    private void probeWebViewPixels(int generation, int drawCount, ViewTreeObserver.OnDrawListener listener) {
        // Skips while a SurfaceView copy is pending, so draw-triggered and timed probes do not
        // start overlapping copies.
        if (pixelProbeInFlight || generation != dismissGeneration || !coverVisible || webView == null) {
            return;
        }
        View layer = findHardwareLayer(webView);
        if (layer instanceof TextureView) {
            // TextureView copies synchronously; the bitmap is examined and recycled within this
            // call.
            Bitmap bmp = ((TextureView) layer).getBitmap();
            if (isBitmapUseful(bmp)) {
                if (listener != null) {
                    removeDrawListenerSafely(listener);
                }
                dismissCover(generation, SystemClock.elapsedRealtime() - resumeAtElapsed,
                        "pixels_ready count=" + drawCount);
            }
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            return;
        }
        // With no TextureView or SurfaceView under the WebView there is nothing to probe, and the
        // timeout or the draw path must close the cover.
        if (!(layer instanceof SurfaceView)) {
            return;
        }
        SurfaceView surfaceView = (SurfaceView) layer;
        Surface surface = surfaceView.getHolder().getSurface();
        int w = surfaceView.getWidth();
        int h = surfaceView.getHeight();
        if (surface == null || !surface.isValid() || w <= 0 || h <= 0) {
            return;
        }
        // A SurfaceView is copied asynchronously; the flag stays set until the result arrives or
        // the request throws.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        pixelProbeInFlight = true;
        try {
            PixelCopy.request(surface, bmp, result -> {
                pixelProbeInFlight = false;
                // The bitmap is recycled before dismissing, since only the boolean result is kept.
                boolean ready = result == PixelCopy.SUCCESS && isBitmapUseful(bmp);
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
                if (ready && generation == dismissGeneration && coverVisible) {
                    if (listener != null) {
                        removeDrawListenerSafely(listener);
                    }
                    dismissCover(generation, SystemClock.elapsedRealtime() - resumeAtElapsed,
                            "pixels_ready count=" + drawCount);
                }
            }, mainHandler);
        } catch (Throwable t) {
            pixelProbeInFlight = false;
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
    }

    /**
     * Depth-first search returning the first SurfaceView or TextureView found, starting with the
     * view itself.
     */
    private static View findHardwareLayer(View parent) {
        if (parent instanceof SurfaceView || parent instanceof TextureView) {
            return parent;
        }
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findHardwareLayer(group.getChildAt(i));
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    private void removeDrawListenerSafely(ViewTreeObserver.OnDrawListener listener) {
        ViewTreeObserver obs = webView.getViewTreeObserver();
        if (obs.isAlive()) {
            obs.removeOnDrawListener(listener);
        }
    }

    /**
     * Clearing coverVisible first makes every other pending path for this generation return early,
     * even while the fade is running.
     */
    private void dismissCover(int generation, long resumeDelta, String reason) {
        if (generation != dismissGeneration || resumeCover == null || !coverVisible) {
            return;
        }
        // If the cover was never marked shown, the time since resume stands in for the shown
        // duration.
        long shownMs = coverShownAtElapsed > 0
                ? SystemClock.elapsedRealtime() - coverShownAtElapsed
                : resumeDelta;
        coverVisible = false;
        resumeCover.animate().cancel();
        long fadeMs = ResumeCoverRules.coverFadeMs();
        // A zero fade, as current rules give, or an already transparent view goes straight to the
        // final hide.
        if (fadeMs > 0 && resumeCover.getAlpha() > 0f) {
            resumeCover.animate()
                    .alpha(0f)
                    .setDuration(fadeMs)
                    .withEndAction(() -> finishCoverDismiss(resumeDelta, shownMs, reason))
                    .start();
        } else {
            finishCoverDismiss(resumeDelta, shownMs, reason);
        }
    }

    /**
     * Restores alpha to 1 after hiding so the next show starts opaque.
     */
    private void finishCoverDismiss(long resumeDelta, long shownMs, String reason) {
        if (resumeCover == null) {
            return;
        }
        resumeCover.animate().cancel();
        resumeCover.setVisibility(View.GONE);
        resumeCover.setAlpha(1f);
        XbcLifecycleLog.logCover("coverDismiss",
                "resumeDeltaMs=" + resumeDelta
                        + " shownMs=" + shownMs
                        + " reason=" + reason
                        + " firstResume=" + !hasCompletedResumeOnce);
        hasCompletedResumeOnce = true;
    }

    private void replaceMemoryFrame(Bitmap newFrame) {
        // Never recycles the bitmap being installed, so passing the current frame again is
        // harmless, nor the one a visible cover still draws, which is left to the collector.
        if (memoryFrame != null && memoryFrame != newFrame && !memoryFrame.isRecycled()
                && resumeCover.getVisibility() != View.VISIBLE) {
            memoryFrame.recycle();
        }
        memoryFrame = newFrame;
    }

    private File getDiskFrameFile() {
        return new File(activity.getCacheDir(), DISK_FRAME_NAME);
    }

    /**
     * JPEG at quality 88 into the single cache file, replacing the previous one; write errors are
     * logged and the memory frame is still used.
     */
    private void saveFrameToDisk(Bitmap bitmap) {
        File file = getDiskFrameFile();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 88, out);
            out.flush();
        } catch (Exception e) {
            XbcLog.w(TAG, "saveFrameToDisk: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private Bitmap loadFrameFromDisk() {
        File file = getDiskFrameFile();
        if (!file.exists() || file.length() <= 0) {
            return null;
        }
        try {
            // An unreadable file makes decodeFile return null, which callers treat as no frame.
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            XbcLog.w(TAG, "loadFrameFromDisk: " + e.getMessage());
            return null;
        }
    }

    /**
     * Samples a 7x7 grid at eighths of the width and height, 49 pixels in all, skipping the edges;
     * at a 0.04 ratio at least 2 of them must be brighter than the threshold, since 2/49 is about
     * 0.041 and 1/49 about 0.020.
     */
    private static boolean isBitmapUseful(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= 0 || h <= 0) {
            return false;
        }
        int samples = 0;
        int nonBlack = 0;
        for (int yi = 1; yi < 8; yi++) {
            for (int xi = 1; xi < 8; xi++) {
                int x = (w - 1) * xi / 8;
                int y = (h - 1) * yi / 8;
                int pixel = bitmap.getPixel(x, y);
                samples++;
                if (luminance(pixel) > LUMINANCE_THRESHOLD) {
                    nonBlack++;
                }
            }
        }
        if (samples <= 0) {
            return false;
        }
        float ratio = (float) nonBlack / (float) samples;
        return ratio >= MIN_NON_BLACK_RATIO;
    }

    /**
     * Plain average of the three channels, ignoring alpha; for example (30, 18, 12) gives 20,
     * which is above the threshold of 18.
     */
    private static int luminance(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return (r + g + b) / 3;
    }
}
