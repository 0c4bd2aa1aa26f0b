/*
 * Checks a remote JSON endpoint for a newer app version on a background thread, then either reuses
 * a matching APK already in external app storage or downloads it behind a progress dialog, and
 * opens the system installer through a FileProvider URI. checkUpdate is the entry point and leads
 * to showDownloadDialog, downloadApk, installApk and showForceUpdateDialog. Dialog work and
 * listener callbacks are handed to the main looper through postToMainThread. mProgressDialog and
 * isDownloading are shared between the worker threads and those main-thread callbacks. When no
 * update is flagged, stored APK files are deleted instead.
 */
package com.mellerex.xbc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {
    private Context mContext;
    /**
     * Set true when the progress dialog is shown, and reset to false only inside main-thread
     * callbacks that dismiss a non-null dialog.
     */
    public boolean isDownloading = false;
    private ProgressDialog mProgressDialog;
    /**
     * Optional; callbacks are skipped while it is null, so it can be set or replaced after a check
     * has started.
     */
    protected UpdateListener mUpdateListener;

    /**
     * Written from the checkUpdate worker thread; it stays -1 when the request or JSON parsing
     * fails.
     */
    private int mServerVersion = -1; // 服务端版本号
    public UpdateManager(Context context) {
        mContext = context;
    }
    // 设置更新状态监听器
    public void setUpdateListener(UpdateListener listener) {
        mUpdateListener = listener;
    }

    /**
     * The version is part of the name, so version 85 maps to apk/app_update_v85.apk, and a later
     * check for the same version finds the earlier download again.
     */
    private File getApkFile(int version) {
        // 动态生成APK文件路径
        File apkDir = mContext.getExternalFilesDir("apk");
        // If getExternalFilesDir returns null, the File below is built with a null parent, which
        // Java treats as a relative path holding only the file name.
        if (apkDir != null && !apkDir.exists()) {
            apkDir.mkdirs();
        }
        String fileName = "app_update_v" + version + ".apk";
        return new File(apkDir, fileName);
    }
    // 删除旧的APK文件
    private void deleteOldApkFiles() {
        File apkDir = mContext.getExternalFilesDir("apk");
        if (apkDir != null && apkDir.exists() && apkDir.isDirectory()) {
            File[] files = apkDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Removes any .apk in the directory, not only names produced by getApkFile.
                    if (file.getName().endsWith(".apk")) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * The click listener is attached in onShow instead of through setPositiveButton, because a
     * builder-supplied listener dismisses the dialog after the click; attaching it directly keeps
     * the dialog up so the user can start the install again.
     */
    private void showForceUpdateDialog(final File apkFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("版本更新")
                .setMessage("检测到新版本已下载，请立即安装更新，应用将暂时无法使用。")
                .setCancelable(false) // 禁止通过返回键等方式取消对话框
                .setPositiveButton("立即安装", null); // 不立即设置点击事件

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // 禁止点击外部区域取消对话框
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        installApk(apkFile); // 点击“立即安装”触发安装
                    }
                });
            }
        });

        dialog.show();
    }

    // 检查更新
    public void checkUpdate() {
        // Network calls run on a separate thread because Android throws
        // NetworkOnMainThreadException for network I/O on the main thread.
        new Thread(() -> {
            HttpURLConnection conn = null;
            boolean success = false;
            boolean updateAvailable = false;
            int latestVersion = -1;
            String latestUrl = null;
            try {
                URL url = new URL(Config.updateUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Only the connect timeout is set; reads use the default timeout.
                conn.setConnectTimeout(5000);
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    reader.close();

                    // Expects an object with an int "version" and a string "download"; a missing
                    // key or malformed body throws, is caught below, and leaves success false.
                    JSONObject json = new JSONObject(responseBuilder.toString());
                    latestVersion = json.getInt("version");
                    latestUrl = json.getString("download");
                    success = true;

                    // An update is flagged only when the server value exceeds 80: a version of 81
                    // flags one, while 80 or lower does not.
                    if (latestVersion > 80) {
                        updateAvailable = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            mServerVersion = latestVersion; // 存储服务端版本号

            // Copies into effectively final locals because the lambdas below can only capture
            // effectively final variables.
            boolean finalSuccess = success;
            int finalLatestVersion = latestVersion;
            String finalLatestUrl = latestUrl;
            boolean finalUpdateAvailable = updateAvailable;
            // Messages on one looper run in posting order, so the listener receives the check
            // result before any dialog posted afterwards appears.
            postToMainThread(() -> {
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdateCheckCompleted(finalSuccess, finalUpdateAvailable, finalLatestVersion, finalLatestUrl);
                }
            });

            if (updateAvailable && latestUrl != null) {
                File apkFile = getApkFile(latestVersion);
                // A cached file is reused only when its byte length equals the Content-Length from
                // a HEAD request. For example, a 10,485,760-byte file matching that header is
                // installed, while a partial file is downloaded again.
                if (apkFile.exists() && isDownloadedApkValid(latestUrl, apkFile)) {
                    // 安装最新下载的安装包
                    installApk(apkFile);
                    // 提示用户安装更新
                    postToMainThread(() -> showForceUpdateDialog(apkFile));
                    if (mUpdateListener != null) {
                        postToMainThread(() -> mUpdateListener.onApkUpdateSuccess(apkFile));
                    }
                } else {
                    // 提示用户进行下载
                    postToMainThread(() -> showDownloadDialog(finalLatestUrl, finalLatestVersion));
                }
            } else {
                // 删除旧的安装包
                postToMainThread(this::deleteOldApkFiles);
            }
        }).start();
    }

    /**
     * Creates and shows a dialog, so it has to run on the main thread; checkUpdate posts it there.
     * The maximum of 100 matches the percentage computed in downloadApk.
     */
    private void showDownloadDialog(String url, int version) {
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("下载更新");
        mProgressDialog.setMessage("正在下载更新包，请稍候...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMax(100);
        mProgressDialog.show();
        isDownloading = true;
        downloadApk(url, version);
    }

    // 下载最新版本
    private void downloadApk(String url, int version) {
        new Thread(() -> {
            File apkFile = getApkFile(version);
            try {
                // 检查下载链接是否有效
                if (!isDownloadUrlValid(url)) {
                    // Each early exit dismisses the non-cancelable dialog and clears isDownloading
                    // before reporting a message; otherwise the dialog would stay on screen.
                    postToMainThread(() -> {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            isDownloading = false;
                        }
                        if (mUpdateListener != null) {
                            mUpdateListener.onUpdateFailure("下载链接无效！");
                        }
                    });
                    return;
                }

                URL downloadUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn.connect();

                int responseCode = conn.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    postToMainThread(() -> {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            isDownloading = false;
                        }
                        if (mUpdateListener != null) {
                            mUpdateListener.onUpdateFailure("连接失败，响应码：" + responseCode);
                        }
                    });
                    return;
                }

                // 获取文件总大小
                int fileLength = conn.getContentLength();
                // getContentLength returns -1 when the header is absent. The value is also the
                // divisor for the percentage, so a zero here would cause a division by zero.
                if (fileLength <= 0) {
                    postToMainThread(() -> {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            isDownloading = false;
                        }
                        if (mUpdateListener != null) {
                            mUpdateListener.onUpdateFailure("无法获取文件大小！");
                        }
                    });
                    return;
                }

                // try-with-resources closes both streams even on exception. An interrupted
                // download leaves a shorter file, and isDownloadedApkValid rejects it on the next
                // check because its length no longer matches.
                try (InputStream input = conn.getInputStream();
                     FileOutputStream output = new FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    long total = 0;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        total += bytesRead;
                        // total is a long, so total * 100 cannot overflow int. Reading 2,048,000
                        // of 4,096,000 bytes gives 50.
                        int percent = (int) ((total * 100) / fileLength);
                        // One message is posted per 4096-byte read; percent is a new local in each
                        // iteration, so each runnable keeps its own value.
                        postToMainThread(() -> {
                            if (mProgressDialog != null) {
                                mProgressDialog.setProgress(percent);
                            }
                            if (mUpdateListener != null) {
                                mUpdateListener.onDownloadProgress(percent);
                            }
                        });
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();
                }

                // 下载完成后关闭进度条并安装 APK
                postToMainThread(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        isDownloading = false;
                    }
                    if (mUpdateListener != null) {
                        mUpdateListener.onApkUpdateSuccess(apkFile);
                    }
                    // The installer is launched and the blocking dialog is then shown, so the user
                    // can reopen the installer if they leave it.
                    installApk(apkFile);
                    showForceUpdateDialog(apkFile);
                });
            } catch (Exception e) {
                e.printStackTrace();
                postToMainThread(() -> {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        isDownloading = false;
                    }
                    if (mUpdateListener != null) {
                        mUpdateListener.onUpdateFailure("下载异常：" + e.getMessage());
                    }
                });
            }
        }).start();
    }

    // 安装 APK 文件
    private void installApk(File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called on a Context that is
            // not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The authority must match a provider declared with the package name plus
            // ".fileprovider". A file outside that provider's configured paths throws, and the
            // catch below reports the failure.
            Uri apkUri = FileProvider.getUriForFile(
                    mContext,
                    mContext.getPackageName() + ".fileprovider",
                    file
            );
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // Lets the package installer read the content URI, which it could not open otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            postToMainThread(() -> {
                if (mUpdateListener != null) {
                    mUpdateListener.onUpdateFailure("安装失败：" + e.getMessage());
                }
            });
        }
    }

    // 检查下载链接是否有效
    private boolean isDownloadUrlValid(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // HEAD fetches headers only. The link counts as valid only for a 200 response with a
            // positive Content-Length, so a server that omits the length fails here.
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(5000);
            conn.connect();
            int responseCode = conn.getResponseCode();
            int contentLength = conn.getContentLength();
            return responseCode == HttpURLConnection.HTTP_OK && contentLength > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // 检查已下载的 APK 是否有效
    private boolean isDownloadedApkValid(String url, File file) {
        // Returns early for a missing or empty file without making a network request.
        if (!file.exists() || file.length() == 0) {
            return false;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(5000);
            conn.connect();
            int contentLength = conn.getContentLength();
            return contentLength > 0 && file.length() == contentLength;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    protected void postToMainThread(Runnable runnable) {
        // Can be called from any thread; runnables posted this way run in posting order on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
