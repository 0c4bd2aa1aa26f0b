/*
 * Receives the WeChat payment result and forwards it to the page that started the payment. It
 * takes the callback id and WebView stored in WXPayCallbackHolder and builds a JSON object. status
 * is 0 for success, 2 for cancel and 1 for any other code. It then posts a javascript: URL calling
 * XBC.callback on that WebView. The id is consumed, so a repeated response without a new set()
 * only logs a warning. Every path ends in finish().
 */
package com.mellerex.xbc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mellerex.xbc.XbcLog;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

/**
 * 微信支付回调入口。
 * <p>
 * 收到支付结果后，按 {@link WXPayCallbackHolder} 里记着的回调 id，在发起支付的 WebView 里调用
 * XBC.callback(id, {status, data, error})。
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXPayEntryActivity";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkSignature is true here, so the SDK verifies the WeChat app's signature before
        // accepting the callback.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        try {
            boolean handled = api.handleIntent(getIntent(), this);
            XbcLog.d(TAG, "onCreate handleIntent=" + handled);
            if (!handled) {
                finish();
            }
        } catch (Exception e) {
            XbcLog.e(TAG, "handleIntent error", e);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        XbcLog.d(TAG, "onReq type=" + req.getType());
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // errStr is normalised to an empty string so the log format and the isEmpty check below
        // never see null.
        String errStr = resp.errStr != null ? resp.errStr : "";
        XbcLog.d(TAG, String.format("onResp type=%d errCode=%d errStr=%s",
                resp.getType(), resp.errCode, errStr));

        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The id is cleared even if the WebView turns out to be gone, so no later response can
            // reuse it.
            String callbackId = WXPayCallbackHolder.consumeId();
            WebView webView = WXPayCallbackHolder.peekWebView();

            // Without both the id and a live WebView there is nowhere to deliver the result.
            if (callbackId != null && webView != null) {
                JSONObject result = new JSONObject();
                try {
                    // Examples: success gives {"status":0,"data":{"errCode":0}}; failure with
                    // errCode -1 and empty errStr gives {"status":1,"error":"支付失败 errCode=-1"}.
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        result.put("status", 0);
                        JSONObject data = new JSONObject();
                        data.put("errCode", resp.errCode);
                        result.put("data", data);
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        result.put("status", 2);
                        result.put("error", "cancel");
                    } else {
                        result.put("status", 1);
                        result.put("error", errStr.isEmpty()
                                ? "支付失败 errCode=" + resp.errCode
                                : errStr);
                    }
                } catch (Exception e) {
                    // A failure here is only logged; the partly filled result is still sent.
                    XbcLog.e(TAG, "build resp json error", e);
                }

                // The id goes inside single quotes and the JSON becomes a JS object literal, e.g.
                // javascript:XBC.callback('cb1', {"status":2,"error":"cancel"}).
                String js = String.format("javascript:XBC.callback('%s', %s)",
                        callbackId, result.toString());
                // post queues loadUrl on the WebView's own thread, which runs the script in the
                // current page.
                webView.post(() -> webView.loadUrl(js));
            } else {
                XbcLog.w(TAG, "no pending callback id or webview");
            }
        }

        // Runs for every response type, payment or not.
        finish();
    }
}
