/*
 * Downloads a remote image or file into the app's external Pictures directory, wraps it in a
 * FileProvider content URI and hands it to an ACTION_SEND intent. The intent is either aimed at a
 * fixed activity in the com.tencent.mm package or shown through the system chooser. The share work
 * runs on new background threads: prune old cached downloads, download, start the activity, then
 * report through ShareCallback. The image path reports download failures to the callback itself
 * and returns null, while the file path throws and lets its caller report. All cached files share
 * the "share_" name prefix, which the cleanup pass relies on to find them.
 */
package com.mellerex.hotime;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mellerex.xbc.FileBridgeRules;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class ImageShareUtil {

    private static final String TAG = "ImageShareUtil";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, computed in int arithmetic, which stays below
     * Integer.MAX_VALUE before widening to long.
     */
    private static final long MAX_CACHE_AGE_MS = 24 * 60 * 60 * 1000; // 24小时
    /**
     * Applied after age-based pruning; with 13 matching files left, the 3 oldest by last-modified
     * time are deleted.
     */
    private static final int MAX_CACHE_FILES = 10; // 最多缓存10个文件
    private static final String SHARE_IMAGE_PREFIX = "share_";
    /**
     * Starts with SHARE_IMAGE_PREFIX, so the cleanup pass, which filters on "share_", also prunes
     * downloaded files, not only images.
     */
    private static final String SHARE_FILE_PREFIX = "share_file_";

    /**
     * Both methods are called on the worker thread, not the main thread, so implementations that
     * touch views must post back themselves.
     */
    public interface ShareCallback {
        void onSuccess();
        void onFailure(String error);
    }

    /**
     * 分享图片到微信好友
     */
    public static void shareImageToWeChat(String urlString, Context context, ShareCallback callback) {
        new Thread(() -> {
            try {
                // Cleanup runs before the new download, so the file about to be fetched is never
                // pruned in the same call.
                cleanOldShareImages(context);

                File localImage = downloadImageToLocal(urlString, context, callback);
                // downloadImageToLocal has already called onFailure when it returns null, so
                // returning without another callback keeps it to one report.
                if (localImage == null){
                    return;
                }

                // The authority must match a FileProvider declared as packageName +
                // ".fileprovider"; getUriForFile throws IllegalArgumentException for a file
                // outside that provider's paths, which lands in the catch below.
                Uri imageUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        localImage
                );

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // With an explicit class, startActivity throws when that activity is absent; the
                // catch turns this into onFailure, which shareImageAuto uses to fall back.
                shareIntent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");

                context.startActivity(shareIntent);
                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure("WeChat is not installed or sharing failed.");
                }
            }
        }).start();
    }

    /**
     * 自动分享：先尝试微信，失败则使用系统分享菜单
     */
    public static void shareImageAuto(String urlString, Context context, ShareCallback callback) {
        // The first attempt's error message is discarded; any failure, including a failed
        // download, starts the chooser path, which downloads the image again.
        shareImageToWeChat(urlString, context, new ShareCallback() {
            @Override
            public void onSuccess() {
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onFailure(String error) {
                shareImageToAppChooser(urlString, context, callback);
            }
        });
    }

    /**
     * XBC 临时文件分享。
     *
     * 下载到 app 外部私有图片目录，通过 FileProvider 授权给
     * com.tencent.mm，超过微信分享大小限制时失败。
     */
    public static void shareFileToWeChat(
            String urlString,
            String fileName,
            Context context,
            ShareCallback callback
    ) {
        // One catch chain handles every failure here, since downloadFileToLocal throws rather than
        // calling the callback.
        new Thread(() -> {
            File localFile = null;
            try {
                cleanOldShareImages(context);

                // The normalized name is reused for the cached file name, the MIME type lookup and
                // the chooser title.
                String normalizedName = FileBridgeRules.normalizeFileName(fileName);
                localFile = downloadFileToLocal(urlString, normalizedName, context);
                Uri fileUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        localFile
                );
                // An explicit read grant to that package, made before the intent is sent and in
                // addition to the flag on the intent itself.
                context.grantUriPermission(
                        "com.tencent.mm",
                        fileUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );

                // The resolver is given a lookup backed by the platform's extension-to-MIME table;
                // how the extension is taken and any default stay inside FileBridgeRules.
                String mimeType = FileBridgeRules.resolveMimeType(
                        normalizedName,
                        extension -> MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(extension)
                );

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.setType(mimeType);
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setClassName(
                        "com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareImgUI"
                );
                // If the explicit activity can't be started, the system chooser is shown instead,
                // titled with the file name; an exception from the chooser reaches the outer
                // catch.
                try {
                    context.startActivity(shareIntent);
                } catch (Exception wechatFailure) {
                    Intent fallback = new Intent(Intent.ACTION_SEND);
                    fallback.putExtra(Intent.EXTRA_STREAM, fileUri);
                    fallback.setType(mimeType);
                    fallback.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(Intent.createChooser(fallback, normalizedName));
                }

                // Success means an activity was started, not that the user finished sharing.
                if (callback != null) callback.onSuccess();
            } catch (FileTooLargeException e) {
                // The toast is posted to the main looper because this runs on the worker thread.
                // This catch must come first: FileTooLargeException extends IOException, and Java
                // rejects a subclass catch after its superclass.
                showToast(context, "文件超过微信分享大小限制");
                if (callback != null) callback.onFailure(e.getMessage());
                if (localFile != null) localFile.delete();
            } catch (Exception e) {
                Log.e(TAG, "Failed to share file to WeChat", e);
                if (callback != null) callback.onFailure(e.getMessage());
                // localFile is set only once the download returned; a non-empty downloaded file is
                // kept here and left for the age and count cleanup.
                if (localFile != null && localFile.length() == 0) localFile.delete();
            }
        }).start();
    }

    /**
     * 图片分享到系统分享菜单
     */
    public static void shareImageToAppChooser(String urlString, Context context, ShareCallback callback) {
        new Thread(() -> {
            try {
                cleanOldShareImages(context);

                File localImage = downloadImageToLocal(urlString, context, callback);
                if (localImage == null) {
                    return;
                }

                Uri imageUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        localImage
                );

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                shareIntent.setType("image/*");
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(Intent.createChooser(shareIntent, "Share Image"));
                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure("Sharing failed.");
                }
            }
        }).start();
    }

    /**
     * 自动清理过期的分享图片
     */
    private static void cleanOldShareImages(Context context) {
        try {
            // 清理私有目录中的旧分享文件
            File privateDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (privateDir != null && privateDir.exists()) {
                // The filter also matches SHARE_FILE_PREFIX names, so images and files share one
                // cache.
                File[] files = privateDir.listFiles((dir, name) -> name.startsWith(SHARE_IMAGE_PREFIX));
                if (files != null && files.length > 0) {
                    long now = System.currentTimeMillis();
                    for (File file : files) {
                        // lastModified() returns 0 for a file it can't read, so such entries count
                        // as older than 24 hours and are deleted.
                        if (now - file.lastModified() > MAX_CACHE_AGE_MS) {
                            if (file.delete()) {
                                Log.d(TAG, "Deleted old share image: " + file.getName());
                            }
                        }
                    }

                    // 如果文件过多，删除最旧的
                    files = privateDir.listFiles((dir, name) -> name.startsWith(SHARE_IMAGE_PREFIX));
                    // The directory is listed again so files deleted above aren't counted toward
                    // the cap.
                    if (files != null && files.length > MAX_CACHE_FILES) {
                        // Ascending modification time puts the oldest first, so the loop below
                        // removes from the front.
                        Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));
                        // Deletes files.length - 10 entries; a failed delete is skipped silently,
                        // so the count can stay above the cap.
                        for (int i = 0; i < files.length - MAX_CACHE_FILES; i++) {
                            if (files[i].delete()) {
                                Log.d(TAG, "Deleted excess share image: " + files[i].getName());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so a failed cleanup never blocks the share that
            // follows.
            Log.e(TAG, "Error cleaning old share images: " + e.getMessage());
        }
    }

    /**
     * 下载图片到本地私有目录
     */
    private static File downloadImageToLocal(String urlString, Context context, ShareCallback callback) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();

                // Example: a URL whose hashCode is -12345, saved at millisecond 5000, gives
                // "share_12345_5000.jpg". Math.abs(Integer.MIN_VALUE) stays negative, so that one
                // hash keeps its minus sign. The ".jpg" suffix is fixed whatever format the server
                // returns.
                String fileName = SHARE_IMAGE_PREFIX + Math.abs(urlString.hashCode())
                        + "_" + System.currentTimeMillis() + ".jpg";

                // 保存到私有目录 Android/data/包名/files/Pictures
                File privateDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File imageFile = new File(privateDir, fileName);

                // On a read or write error the partial file is removed and the exception rethrown
                // to the outer catch, which reports it through the callback.
                try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                    byte[] buffer = new byte[1024];
                    int bufferLength;
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bufferLength);
                    }
                } catch (IOException e) {
                    // A partly written image is not left behind.
                    imageFile.delete();
                    throw e;
                } finally {
                    inputStream.close();
                }
                connection.disconnect();

                Log.d(TAG, "Downloaded share image: " + fileName);
                return imageFile;
            } else {
                connection.disconnect();
                // Reports to the callback and returns null; callers check for null and must not
                // report again.
                if (callback != null)
                    callback.onFailure("Failed to connect to the server.");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onFailure("Error downloading image: " + e.getMessage());
            return null;
        }
    }

    /**
     * 下载文件到本地私有目录，非 200 响应或超过微信分享大小限制时失败并删除临时文件。
     */
    private static File downloadFileToLocal(
            String urlString,
            String fileName,
            Context context
    ) throws Exception {
        HttpURLConnection connection = null;
        File outputFile = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Bounds the worker thread: 15 s to connect and 30 s between reads, after which a
            // SocketTimeoutException ends the download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(
                        "文件下载失败，HTTP " + connection.getResponseCode()
                );
            }
            long contentLength = connection.getContentLengthLong();
            // getContentLengthLong() returns -1 when the length is unknown; the > 0 guard then
            // skips this early check and leaves the limit to the running total below.
            if (contentLength > 0
                    && FileBridgeRules.isWechatFileTooLarge(contentLength)) {
                throw new FileTooLargeException();
            }

            File privateDir = context.getExternalFilesDir(
                    Environment.DIRECTORY_PICTURES
            );
            if (privateDir == null) {
                throw new IOException("应用文件目录不可用");
            }
            // The millisecond prefix gives repeated shares of one name distinct files, e.g.
            // "share_file_5000_report.pdf".
            outputFile = new File(
                    privateDir,
                    SHARE_FILE_PREFIX + System.currentTimeMillis() + "_" + fileName
            );

            long totalBytes = 0;
            try (
                    InputStream input = connection.getInputStream();
                    FileOutputStream output =
                            new FileOutputStream(outputFile)
            ) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    totalBytes += read;
                    // The total is checked before each write, so the chunk that crosses the limit
                    // is never written, even when the server sends more than it declared.
                    if (FileBridgeRules.isWechatFileTooLarge(totalBytes)) {
                        throw new FileTooLargeException();
                    }
                    output.write(buffer, 0, read);
                }
            }
            return outputFile;
        } catch (Exception e) {
            // Any failure, the size limit included, removes the partial file before rethrowing, so
            // callers never receive a half-written file.
            if (outputFile != null) outputFile.delete();
            throw e;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private static void showToast(Context context, String message) {
        // Toast needs a Looper thread; posting to the context's main looper lets worker threads
        // call this.
        new Handler(context.getMainLooper()).post(
                () -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * As an IOException it travels the same throws and cleanup paths, while shareFileToWeChat can
     * still catch it separately to show the size-limit toast.
     */
    private static class FileTooLargeException extends IOException {
        FileTooLargeException() {
            super("文件超过微信分享大小限制（10 MB）");
        }
    }
}
