package com.mellerex.xbc;

import java.io.File;

/**
 * Events of the APK and web content updates.
 */
public interface UpdateListener {
    void onUpdateCheckCompleted(boolean hasUpdate, boolean isForced, int versionCode, String versionName);

    void onDownloadProgress(int progress);

    void onApkUpdateSuccess(File apkFile);

    void onWebUpdateSuccess();

    void onUpdateFailure(String error);

    /** New web content is about to replace the page. */
    void onUpdateStarted();

    /** The page at this path under Config.LOCAL_WEB_PATH is to be loaded afresh. */
    void onReloadWebView(String webPath);
}
