package com.mellerex.xbc;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.mellerex.hotime.XbcBridge;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * The one joint between the page and the app: loads pages, hands bridge URLs to XbcBridge on the UI
 * thread, hides the splash once a page has loaded, marks pages that are not the app's own, repairs
 * a local page that fails to load, and routes permission and activity results to the bridge.
 */
public class WebViewManager {
    private static final String TAG = "WebViewManager";
    /** A failing local page is restored from the bundled content at most this often. */
    static final int MAX_AUTO_REPAIR_ATTEMPTS = 2;

    private final MainActivity activity;
    private final WebView webView;
    private final ImageView splashImage;
    private final View thirdPartyWatermark;
    private final XbcBridge bridge;
    private ResumeCoverHelper resumeCoverHelper;
    private IntegratedUpdateManager updateManager;
    private boolean pageLoaded;
    private boolean splashHidden;
    private int autoRepairAttempts;

    public WebViewManager(MainActivity activity, WebView webView, ImageView splashImage, View thirdPartyWatermark) {
        this.activity = activity;
        this.webView = webView;
        this.splashImage = splashImage;
        this.thirdPartyWatermark = thirdPartyWatermark;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        bridge = new XbcBridge(webView, activity);
        webView.setWebViewClient(new Client());
    }

    public void setResumeCoverHelper(ResumeCoverHelper resumeCoverHelper) {
        this.resumeCoverHelper = resumeCoverHelper;
    }

    public void setUpdateManager(IntegratedUpdateManager updateManager) {
        this.updateManager = updateManager;
    }

    public void loadLocalPage(String webPath) {
        setPageLoaded(false);
        webView.loadUrl("file://" + Config.LOCAL_WEB_PATH + webPath);
    }

    public void loadRemoteUrl(String url) {
        setPageLoaded(false);
        webView.loadUrl(url);
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    /** The splash, once shown again by the caller, is hidden at the next loaded page. */
    public void resetSplashState() {
        splashHidden = false;
    }

    public void resetAutoRepairAttempts() {
        autoRepairAttempts = 0;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!bridge.handleBtPermissionsResult(requestCode, permissions, grantResults)) {
            bridge.getQRCodeScanner().handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        bridge.getQRCodeScanner().handleActivityResult(requestCode, resultCode, data);
    }

    private void setPageLoaded(boolean loaded) {
        pageLoaded = loaded;
        if (resumeCoverHelper != null) {
            resumeCoverHelper.setPageLoaded(loaded);
        }
    }

    private static boolean isLocalContent(String url) {
        return url != null && url.startsWith("file://" + Config.LOCAL_WEB_PATH);
    }

    /**
     * A local page that failed is restored from the bundled content off the UI thread, then loaded
     * again, up to MAX_AUTO_REPAIR_ATTEMPTS times.
     */
    private void repair(String failingUrl) {
        if (!isLocalContent(failingUrl) || updateManager == null || autoRepairAttempts >= MAX_AUTO_REPAIR_ATTEMPTS) {
            XbcLog.w(TAG, "page failed, not repaired: " + failingUrl);
            return;
        }
        autoRepairAttempts++;
        XbcLog.w(TAG, "local page failed, repair " + autoRepairAttempts + ": " + failingUrl);
        setPageLoaded(false);
        new Thread(() -> {
            boolean restored = updateManager.restoreBundledContent();
            activity.runOnUiThread(() -> {
                XbcLog.d(TAG, "bundled content restored=" + restored + ", reloading");
                webView.loadUrl(failingUrl);
            });
        }).start();
    }

    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(Config.BRIDGE_SCHEME + ":")) {
                bridge.handleWebRequest(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setPageLoaded(true);
            if (!splashHidden) {
                splashImage.setVisibility(View.GONE);
                splashHidden = true;
            }
            thirdPartyWatermark.setVisibility(isLocalContent(url) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            repair(failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                repair(request.getUrl().toString());
            }
        }
    }
}
