package com.mellerex.xbc.wxapi;

import com.tencent.smtt.sdk.WebView;

import java.lang.ref.WeakReference;

/**
 * 微信支付回调桥接持有者。
 * <p>
 * 拉起微信支付前把"用来回调的 id"和"当时那个 WebView"存进这里，WXPayEntryActivity 收到 resp 后
 * 取出来，按结果调用 XBC.callback(id, result)。
 * <p>
 * WebView 用弱引用持有，避免只因保留了一个回调 id 就让 WebView 泄漏。
 */
public final class WXPayCallbackHolder {

    private WXPayCallbackHolder() {}

    private static String pendingId;
    private static WeakReference<WebView> webViewRef;

    /**
     * Overwrites any earlier pending id, so only the latest payment's callback is kept. A null
     * webView stores no reference.
     */
    public static synchronized void set(String callbackId, WebView webView) {
        pendingId = callbackId;
        webViewRef = webView == null ? null : new WeakReference<>(webView);
    }

    /** 取出回调 id 并清空（只能消费一次）。 */
    public static synchronized String consumeId() {
        String id = pendingId;
        pendingId = null;
        return id;
    }

    /** 取出当时发起支付的 WebView（可能为 null）。 */
    public static synchronized WebView peekWebView() {
        // Unlike consumeId this does not clear anything. It returns null once the WebView has been
        // garbage collected.
        WeakReference<WebView> ref = webViewRef;
        return ref == null ? null : ref.get();
    }
}
