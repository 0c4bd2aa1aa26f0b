/*
 * Hosts a full-screen WebView page and connects it to three helpers. onCreate builds a
 * WebViewManager, a ResumeCoverHelper and an IntegratedUpdateManager, links them to each other,
 * then either loads a remote development URL or asks the update manager to prepare local web
 * content. Update events come back through an UpdateListener that shows toasts or reloads the
 * local page behind the splash image. Lifecycle callbacks forward to the cover helper and write
 * lifecycle logs. The time stamp taken in onPause drives onResume: a long absence restarts the
 * activity, and a shorter one triggers a delayed update check once the page has loaded.
 */
package com.mellerex.xbc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebView;

import java.io.File;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "ContentValues";
    private WebView webView;
    private ImageView splashImage;
    private ImageView resumeCover;
    private ResumeCoverHelper resumeCoverHelper;
    private ProgressDialog progressDialog;
    /**
     * Millisecond time stamp from the last onPause. A value of 0 means the activity has not been
     * paused since it was created or since a timeout restart, and onResume then skips its
     * snapshot, restart and update-check logic.
     */
    private long backgroundTime = 0;
    private WebViewManager webViewManager;
    private IntegratedUpdateManager updateManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean fromRecreate = savedInstanceState != null;
        XbcLifecycleLog.logLifecycle(this, null, "onCreate", fromRecreate, "cover=none");
        // -------------------------- 初始化配置 --------------------------
        Config.initialize(this);

        // 隐藏状态栏和导航栏（沉浸式）
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        setContentView(R.layout.activity_main);

        splashImage = findViewById(R.id.splashImage);
        resumeCover = findViewById(R.id.resumeCover);
        webView = findViewById(R.id.webView);
        View thirdPartyWatermark = findViewById(R.id.thirdPartyWatermark);
        
        // ADJUST_PAN shifts the window up for the soft keyboard instead of resizing the WebView.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        // The WebViewManager is created first, then the cover helper and update manager are built
        // and passed to it through setters; the listener set next uses all three.
        webViewManager = new WebViewManager(this, webView, splashImage, thirdPartyWatermark);
        resumeCoverHelper = new ResumeCoverHelper(this, webView, resumeCover);
        webViewManager.setResumeCoverHelper(resumeCoverHelper);
        updateManager = new IntegratedUpdateManager(this, webView);
        webViewManager.setUpdateManager(updateManager);
        
        // 设置更新监听器
        updateManager.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdateCheckCompleted(boolean hasUpdate, boolean isForced, int versionCode, String versionName) {
                // 更新检查完成，暂不处理
            }

            @Override
            public void onDownloadProgress(int progress) {
                // 下载进度，暂不处理
            }

            @Override
            public void onApkUpdateSuccess(File apkFile) {
                // APK更新成功，暂不处理
            }

            @Override
            public void onWebUpdateSuccess() {
                Toast.makeText(MainActivity.this, "内容已更新", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateFailure(String error) {
                Toast.makeText(MainActivity.this, "更新失败: " + error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpdateStarted() {
                // Runs on the UI thread because it touches views; the cover is dropped and the
                // splash is reset and shown so the page refresh happens behind the splash.
                runOnUiThread(() -> {
                    if (resumeCoverHelper != null) {
                        resumeCoverHelper.hideCoverImmediate();
                    }
                    webViewManager.resetSplashState();
                    splashImage.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void onReloadWebView(String webPath) {
                runOnUiThread(() -> {
                    // This URL is used only for the log line; the real load goes through
                    // loadLocalPage with the relative webPath.
                    String urlToLoad = "file://" + Config.LOCAL_WEB_PATH + webPath;
                    if (resumeCoverHelper != null) {
                        resumeCoverHelper.hideCoverImmediate();
                    }
                    // Repair counters and splash state are reset first, then the cache (disk files
                    // too, because of the true argument) and history are cleared, so the reloaded
                    // page serves no stale files and Back cannot return to the old content.
                    webViewManager.resetAutoRepairAttempts();
                    webViewManager.resetSplashState();
                    splashImage.setVisibility(View.VISIBLE);
                    webView.clearCache(true);
                    webView.clearHistory();
                    webViewManager.loadLocalPage(webPath);
                    XbcLog.d(TAG, "WebView内容已重新加载: " + urlToLoad);
                });
            }
        });
        
        // DEV 模式直接加载远程页，否则初始化本地网页内容
        if (Config.isDevRemoteMode()) {
            XbcLog.d(TAG, "DEV模式：跳过本地资源初始化，直接加载 " + Config.getDevWebUrl());
            webViewManager.loadRemoteUrl(Config.getDevWebUrl());
        } else {
            // Success only logs; errors are posted to the UI thread as a long toast, so the toast
            // does not depend on which thread calls back.
            updateManager.initializeWebContent(new IntegratedUpdateManager.WebContentCallback() {
                @Override
                public void onWebContentInitialized(String localPath) {
                    XbcLog.d(TAG, "网页内容已初始化: " + localPath);
                }

                @Override
                public void onWebContentError(String error) {
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                    });
                }
            });
        }

        XbcLifecycleLog.logLifecycle(this, webView, "onCreateReady", fromRecreate, "cover=none");

    }

    @Override
    protected void onStart() {
        // The cover helper hears about start and restart before the super call, about pause before
        // super.onPause, and about resume after super.onResume.
        if (resumeCoverHelper != null) {
            resumeCoverHelper.onActivityStart();
        }
        super.onStart();
        XbcLifecycleLog.logLifecycle(this, webView, "onStart", false, coverExtra());
    }

    /**
     * Short tag for lifecycle logs: "none" if the cover view was not found, otherwise "visible",
     * or "gone" for any other visibility, including INVISIBLE.
     */
    private String coverExtra() {
        if (resumeCover == null) {
            return "cover=none";
        }
        return resumeCover.getVisibility() == View.VISIBLE
                ? "cover=visible"
                : "cover=gone";
    }

    /**
     * Reapplies the same immersive flags that onCreate sets, because they can be lost while the
     * app is away; onResume calls this on every return.
     */
    private void applyImmersiveFullscreen() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    /** 诊断用：页面是否已加载 */
    boolean isWebPageLoadedForDiag() {
        // Null-safe, so diagnostics can call it before onCreate has built the manager.
        return webViewManager != null && webViewManager.isPageLoaded();
    }

    @Override
    protected void onRestart() {
        if (resumeCoverHelper != null) {
            resumeCoverHelper.onActivityRestart();
        }
        super.onRestart();
        XbcLifecycleLog.logLifecycle(this, webView, "onRestart", false, coverExtra());
    }

    @Override
    protected void onStop() {
        XbcLifecycleLog.logLifecycle(this, webView, "onStop", false, "cover=none");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed explicitly here; nothing else in this class releases it.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        XbcLifecycleLog.logTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        XbcLifecycleLog.logLowMemory();
    }

    private void showRestartDialog() {
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setTitle("升级完成，请重启应用")
                    .setPositiveButton("确定", (dialog, which) -> restartApp())
                    .show();
        });
    }
    /**
     * 重启应用
     */
    private void restartApp() {
        System.exit(0);
    }

    private void restartMainActivity() {
        // The stamp is cleared first so another onResume on this instance cannot trigger a second
        // restart.
        backgroundTime = 0;
        XbcLifecycleLog.logLifecycle(this, webView, "restartMainActivity", false,
                "reason=timeout_15min");
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP without SINGLE_TOP replaces any running MainActivity with a new instance, and
        // finish ends this one, so onCreate runs again with new managers and a new WebView.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back walks the web history first. Only at the start of that history does the task go to
        // the background, which keeps the activity alive instead of finishing it.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            moveTaskToBack(true);
            Toast.makeText(this, "已返回桌面", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // Logged before the helper's pause, so the cover state is recorded as it was on entry.
        XbcLifecycleLog.logLifecycle(this, webView, "onPause", false, coverExtra());
        if (resumeCoverHelper != null) {
            resumeCoverHelper.onActivityPause();
        }
        super.onPause();
        // Zero animation ids suppress the transition on leaving; onResume does the same on return.
        overridePendingTransition(0, 0);
        // Stamped on every pause; onResume measures the time away from this value.
        backgroundTime = System.currentTimeMillis();
        XbcLog.d(TAG, "应用进入后台，记录时间: " + backgroundTime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 每次回前台恢复沉浸式
        applyImmersiveFullscreen();
        if (resumeCoverHelper != null) {
            resumeCoverHelper.onActivityResume();
        }
        overridePendingTransition(0, 0);
        XbcLifecycleLog.logLifecycle(this, webView, "onResume", false, coverExtra());
        // The stamp is 0 on the first resume after creation, so snapshots are scheduled only after
        // a return from the background.
        if (backgroundTime > 0) {
            XbcLifecycleLog.scheduleResumeSnapshots(webView);
        }
        if (backgroundTime > 0) {
            long currentTime = System.currentTimeMillis();
            long backgroundDuration = currentTime - backgroundTime;
            
            XbcLog.d(TAG, "应用回到前台，后台时长: " + (backgroundDuration / 1000 / 60) + "分钟");
            
            // 超过15分钟后台 → 延迟重启MainActivity
            if (backgroundDuration > 900000) {
                XbcLog.d(TAG, "后台时间超过15分钟，延迟重启MainActivity");
                // Posting instead of calling directly lets onResume finish before finish() runs.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        restartMainActivity();
                    }
                });
                return;
            }
        }
        // An update check runs only for local content, only after the page has loaded and only on
        // a return from the background. It fires 500 ms later on the main looper and is skipped
        // while a download is under way.
        if (!Config.isDevRemoteMode() && webViewManager.isPageLoaded() && backgroundTime > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (updateManager.isDownloading) {
                    XbcLog.d(TAG, "下载进行中，onResume 不干预");
                } else {
                    updateManager.safeCheckUpdate();
                }
            }, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after the super call so the WebViewManager can act on the same permission
        // results.
        webViewManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results are passed on the same way, after the framework has seen them.
        webViewManager.onActivityResult(requestCode, resultCode, data);
    }

}
