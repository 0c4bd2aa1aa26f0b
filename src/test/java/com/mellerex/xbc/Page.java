package com.mellerex.xbc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Android would and plays the page's part: it hands bridge URLs to the
 * WebView's client and collects every XBC.callback reply the app loads into the WebView.
 */
public class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final com.tencent.smtt.sdk.WebView x5;
    public final android.webkit.WebView web;
    public final ShadowWebView shadow;
    /** Every URL loaded into the WebView, in order. */
    public final List<String> loaded = new ArrayList<>();
    private int nextId = 1;

    public Page() {
        // FileProvider keeps each authority's folders in a static cache, but every test has its own
        // data folders
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        x5 = activity.findViewById(R.id.webView);
        web = (android.webkit.WebView) x5.getView();
        shadow = shadowOf(web);
    }

    /** Runs the main looper task by task until the condition holds, noting each loaded URL. */
    public void await(BooleanSupplier condition) {
        assertTrue("timed out", await(15000, condition));
    }

    /** As await, for at most this long; false when the condition never held. */
    public boolean await(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            note();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            if (!looper.isIdle()) {
                looper.runOneTask();
            } else {
                // the app's clock moves on with the wait, so delayed tasks come due
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                looper.idleFor(Duration.ofMillis(5));
            }
        }
    }

    private void note() {
        String url = shadow.getLastLoadedUrl();
        // replies are new String objects, so the same text loaded twice still counts twice
        if (url != null && (loaded.isEmpty() || loaded.get(loaded.size() - 1) != url)) {
            loaded.add(url);
        }
    }

    /** The page finished loading its current URL. */
    public void finishLoading() {
        await(() -> x5.getUrl() != null);
        shadow.getWebViewClient().onPageFinished(web, x5.getUrl());
    }

    /** Sends a request as the page's script would; returns its id. */
    public String send(String type, Object... args) {
        String id = String.valueOf(nextId++);
        sendUrl(Config.BRIDGE_SCHEME + "://bridge?type=" + type + "&id=" + id
                + "&data=" + Uri.encode(new JSONArray(java.util.Arrays.asList(args)).toString()));
        return id;
    }

    public void sendUrl(String url) {
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, url);
        note();
    }

    /** The system's answer to the activity's permission request, delivered as Android delivers it. */
    public void answerPermissions(int requestCode, String[] permissions, int... results) {
        android.content.Intent answer = new android.content.Intent()
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(android.content.Intent.class, answer));
        note();
    }

    /** Every reply for this id so far. */
    public List<JSONObject> replies(String id) {
        List<JSONObject> out = new ArrayList<>();
        String head = "javascript:XBC.callback(" + JSONObject.quote(id) + ", ";
        for (String url : loaded) {
            if (url.startsWith(head)) {
                try {
                    out.add(new JSONObject(url.substring(head.length(), url.length() - 1)));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return out;
    }

    /** Waits for the first reply to this id. */
    public JSONObject reply(String id) {
        await(() -> !replies(id).isEmpty());
        return replies(id).get(0);
    }
}
