/*
 * Keeps the app's web content in a folder under the files directory. On first start the content is
 * extracted from the bundled app.zip, and app.json in that folder names the first page and a
 * dotted version. A background check compares that version with the remote descriptor. A newer
 * release is downloaded as a zip and extracted next to the live folder. After its version is
 * verified, it is swapped in by deleting the old folder and renaming the new one. Results reach
 * the UI through UpdateListener calls posted to the main thread. The isDownloading flag, set
 * during a download, keeps safeCheckUpdate from starting checks while one runs.
 */
package com.mellerex.xbc;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.mellerex.hotime.CommonTool;
import com.mellerex.hotime.UnZip;
import com.tencent.smtt.sdk.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Web content updates (extract, check, download, swap) on top of UpdateManager's APK updates. Once
 * the content is ready it loads the first page into the WebView.
 */
public class IntegratedUpdateManager extends UpdateManager {
    private static final String TAG = "IntegratedUpdateManager";
    private Context context;
    private final WebView webView;

    public interface WebContentCallback {
        void onWebContentInitialized(String indexPage);
        void onWebContentError(String errorMessage);
    }

    public IntegratedUpdateManager(Activity context, WebView webView) {
        super(context);
        this.webView = webView;
        this.context = context.getApplicationContext(); // 使用应用上下文，避免内存泄漏
        // Sets the same paths as Config.initialize, so they are in place before any method below
        // reads them.
        Config.LOCAL_WEB_PATH = context.getFilesDir() + "/web_content/";
        Config.LOCAL_APP_JSON_PATH = Config.LOCAL_WEB_PATH + "app.json";
    }

    /**
     * 初始化本地资源，检查并解压ZIP包。
     * @param callback 初始化结果的回调。
     */
    public void initializeWebContent(WebContentCallback callback) {
        // 在后台线程中执行文件操作
        new Thread(() -> {
            boolean unzipSuccess = true;
            // An existing app.json marks the content as already extracted. Only when it is absent
            // is the asset unpacked, on top of whatever the folder already holds.
            File appJsonFile = new File(Config.LOCAL_APP_JSON_PATH);
            if (!appJsonFile.exists()) {
                // 本地app.json不存在，解压ZIP包
                unzipSuccess = UnZip.unzipAsset(context, "app.zip", Config.LOCAL_WEB_PATH);
                if (!unzipSuccess) {
                    Log.e(TAG, "资源解压失败。");
                }
            }

            if (unzipSuccess) {
                // 解压成功或本地已存在app.json，读取app.json
                JSONObject appJson = CommonTool.readJsonFromFile(Config.LOCAL_APP_JSON_PATH);
                if (appJson != null) {
                    // 获取index页面信息
                    String indexPage = appJson.optString("index", "index.html");
                    // The callback runs on this background thread, not on the UI thread; only the
                    // page load below is posted to the main thread.
                    callback.onWebContentInitialized(indexPage);
                    postToMainThread(() -> webView.loadUrl("file://" + Config.LOCAL_WEB_PATH + indexPage));

                    // 在后台线程中执行版本检查
                    checkForUpdate();
                } else {
                    Log.e(TAG, "本地app.json读取失败。");
                    callback.onWebContentError("本地配置文件读取失败。");
                }
            } else {
                callback.onWebContentError("资源解压失败，请重新安装应用。");
            }
        }).start();
    }

    /**
     * Checks for a new APK and new web content, unless a download is running.
     */
    public void safeCheckUpdate() {
        // The flag is set for the whole of a web download, so a check during one is skipped
        // entirely, including the APK check.
        if (isDownloading) {
            return;
        }
        // checkUpdate comes from UpdateManager; checkForUpdate then starts its own thread for the
        // web content.
        checkUpdate();
        checkForUpdate();
    }

    /**
     * Puts the bundled content back in place of the local copy.
     */
    public boolean restoreBundledContent() {
        // The old folder is removed first so files absent from the bundle do not remain. The
        // delete result is ignored, and success is judged by extraction alone.
        deleteDirectory(new File(Config.LOCAL_WEB_PATH));
        return UnZip.unzipAsset(context, "app.zip", Config.LOCAL_WEB_PATH);
    }

    /**
     * 检查远程服务器上是否有更新版本。
     */
    private void checkForUpdate() {
        // 在后台线程中执行
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                // 请求远程app.json
                URL remoteAppJsonUrl = new URL(Config.webUpdateUrl);
                conn = (HttpURLConnection) remoteAppJsonUrl.openConnection();
                conn.setRequestMethod("GET");
                // A server that does not connect or answer within 10 seconds ends the check with a
                // logged exception.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.connect();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    byte[] data = CommonTool.readFully(is);
                    is.close();

                    String jsonStr = new String(data, "UTF-8");
                    JSONObject remoteAppJson = new JSONObject(jsonStr);

                    // 读取本地app.json
                    JSONObject localAppJson = CommonTool.readJsonFromFile(Config.LOCAL_APP_JSON_PATH);
                    if (localAppJson != null) {
                        // A missing version defaults to "0", so a descriptor without one is never
                        // newer than any local version.
                        String localVersion = localAppJson.optString("version", "0");
                        String remoteVersion = remoteAppJson.optString("version", "0");
                        String downloadUrl = remoteAppJson.optString("download", "");

                        // 比较版本号
                        if (isNewVersion(remoteVersion, localVersion)) {
                            // 下载新的ZIP包
                            if (!downloadUrl.isEmpty()) {
                                // The download runs on this same checking thread, so the check
                                // thread lasts until the update finishes.
                                downloadAndUpdate(downloadUrl, remoteVersion);
                            } else {
                                Log.e(TAG, "远程app.json缺少download参数。");
                            }
                        } else {
                            Log.i(TAG, "已是最新版本。");
                        }
                    } else {
                        Log.e(TAG, "本地app.json读取失败，无法比较版本。");
                    }
                } else {
                    Log.e(TAG, "远程app.json下载失败，响应码：" + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "检查更新时出现异常", e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * 比较版本号。
     * @param remoteVersion 远程版本号。
     * @param localVersion 本地版本号。
     * @return true表示远程版本为新版本，false表示版本相同或旧版本。
     */
    private boolean isNewVersion(String remoteVersion, String localVersion) {
        try {
            // 分割版本号
            String[] remoteParts = remoteVersion.split("\\.");
            String[] localParts = localVersion.split("\\.");

            // 比较每个部分
            int maxLength = Math.max(remoteParts.length, localParts.length);
            for (int i = 0; i < maxLength; i++) {
                int remotePart = i < remoteParts.length ? Integer.parseInt(remoteParts[i]) : 0;
                int localPart = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;

                if (remotePart > localPart) {
                    return true;
                } else if (remotePart < localPart) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            // A part that is not a whole number, such as "1.2-beta" or an empty string, ends the
            // comparison with false unless an earlier part already decided it.
            Log.e(TAG, "版本号格式错误", e);
        }
        return false;
    }

    /**
     * 下载新的ZIP包并进行更新。
     * @param downloadUrl 下载地址。
     * @param newVersion 新版本号。
     */
    private void downloadAndUpdate(String downloadUrl, String newVersion) {
        // Set before any network work and cleared in the finally block, so every exit path clears
        // it.
        isDownloading = true;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();

                // 读取数据到字节数组
                byte[] data = CommonTool.readFully(is);
                is.close();

                // 保存ZIP包到临时目录
                File zipFile = new File(context.getFilesDir(), "web_content_new.zip");
                // The whole archive is held in memory first, then written to web_content_new.zip
                // in the files folder.
                try (FileOutputStream fos = new FileOutputStream(zipFile)) {
                    fos.write(data);
                    fos.flush();
                }

                // 解压ZIP包
                String tempDir = context.getFilesDir() + "/web_content_new/";
                // The download is extracted beside the live folder, so the content in use stays
                // untouched until the new copy is verified.
                boolean unzipSuccess = UnZip.unzipFile(zipFile.getAbsolutePath(), tempDir);

                if (unzipSuccess) {
                    // 验证新的app.json版本号
                    JSONObject newAppJson = CommonTool.readJsonFromFile(tempDir + "app.json");
                    if (newAppJson != null) {
                        // The version inside the archive must equal the one the descriptor
                        // announced; a mismatch discards the download.
                        if (newAppJson.optString("version", "").equals(newVersion)) {
                            String indexPage = newAppJson.optString("index", "index.html");
                            // 删除旧的资源文件夹
                            deleteDirectory(new File(Config.LOCAL_WEB_PATH));
                            // 重命名新的资源文件夹；旧文件夹未删净时重命名失败，按更新失败处理
                            if (renameDirectory(new File(tempDir), new File(Config.LOCAL_WEB_PATH))) {
                                // 删除临时ZIP包
                                zipFile.delete();
                                // 删除临时文件夹
                                deleteDirectory(new File(tempDir));
                                // The listener hears these in order: update started, reload with
                                // the new index page, then success.
                                postToMainThread(() -> {
                                    if (mUpdateListener != null) {
                                        mUpdateListener.onUpdateStarted();
                                        mUpdateListener.onReloadWebView(indexPage);
                                        mUpdateListener.onWebUpdateSuccess();
                                    }
                                });
                                // This return skips the failure notice at the end. Every other
                                // path reaches that notice, including a non-200 response and an
                                // exception.
                                return;
                            }
                            Log.e(TAG, "替换资源文件夹失败。");
                        } else {
                            Log.e(TAG, "下载的app.json版本号不匹配。");
                        }
                    }
                    // A missing or unreadable app.json, a version mismatch or a failed rename all
                    // end here, and the extracted folder is removed.
                    deleteDirectory(new File(tempDir));
                } else {
                    Log.e(TAG, "解压下载的ZIP包失败。");
                    deleteDirectory(new File(tempDir));
                }
                // Reached after any unsuccessful extraction or verification, so the downloaded zip
                // does not stay behind.
                zipFile.delete();
            } else {
                Log.e(TAG, "更新ZIP包下载失败，响应码：" + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "下载更新ZIP包时出现异常", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // The finally block runs before the return above completes, so the flag is cleared
            // after a success too.
            isDownloading = false;
        }
        postToMainThread(() -> {
            if (mUpdateListener != null) {
                mUpdateListener.onUpdateFailure("网页内容更新失败");
            }
        });
    }

    /**
     * 删除目录及其内容。
     * @param directory 要删除的目录。
     * @return 如果删除成功返回true，否则返回false。
     */
    private boolean deleteDirectory(File directory) {
        // Works depth first, because File.delete removes only empty folders. The first failure
        // stops the walk and returns false, leaving the rest in place.
        if (directory.isDirectory()) {
            File[] children = directory.listFiles();
            if (children != null) {
                for (File child : children) {
                    boolean success = deleteDirectory(child);
                    if (!success) {
                        return false;
                    }
                }
            }
        }
        // A path that does not exist also gives false, because delete fails on it.
        return directory.delete();
    }

    /**
     * 重命名目录。
     * @param src 源目录。
     * @param dest 目标目录。
     * @return 如果重命名成功返回true，否则返回false。
     */
    private boolean renameDirectory(File src, File dest) {
        // File.renameTo signals failure by returning false rather than by throwing.
        return src.renameTo(dest);
    }
}
