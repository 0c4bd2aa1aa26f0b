/*
 * Fixed policy values read by ResumeCoverHelper: no WebView pause or resume when going to the
 * background, the cover shown only with a usable frame and no visible splash, clicks passed
 * through, dismissal after one draw once pixels are non-black, no fade, and an 800 ms limit.
 */
package com.mellerex.xbc;

/**
 * 恢复覆盖层策略。
 */
public final class ResumeCoverRules {

    private ResumeCoverRules() {
    }

    /** 前后台切换不走 WebView pause/resume */
    public static boolean shouldPauseWebViewOnBackground() {
        return false;
    }

    /**
     * The one-argument form assumes the splash is not visible.
     */
    public static boolean shouldShowCover(boolean hasSavedFrame) {
        return shouldShowCover(hasSavedFrame, false);
    }

    public static boolean shouldShowCover(boolean hasSavedFrame, boolean splashVisible) {
        return hasSavedFrame && !splashVisible;
    }

    /** 兜底：最多 800ms 后强制移除快照 */
    public static long maxCoverMs() {
        return 800L;
    }

    /** 恢复后开始等待绘制前的延迟；0 表示立即开始 */
    public static long minResumeBeforeDismissMs() {
        return 0L;
    }

    /** 正常首帧辅助层直接隐藏，不做渐隐 */
    public static long coverFadeMs() {
        return 0L;
    }

    /** 只需等待一次 draw。 */
    public static int dismissDrawCount() {
        return 1;
    }

    /** 只有探测到 WebView 像素不是全黑时才隐藏快照（超时兜底除外）。 */
    public static boolean shouldDismissOnlyWhenPixelsUseful() {
        return true;
    }

    /** 覆盖层不拦截点击 */
    public static boolean shouldBlockClicks() {
        return false;
    }

    public static long minDismissAfterResumeMs() {
        return 0L;
    }
}
