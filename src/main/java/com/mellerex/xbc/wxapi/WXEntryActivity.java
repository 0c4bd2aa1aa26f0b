/*
 * Receives WeChat open SDK callbacks that are not payments, and closes itself after each one.
 * onCreate builds the api and feeds the launching intent to handleIntent. The SDK then dispatches
 * to onReq or onResp. Both end with finish(), as do an unhandled intent and an exception.
 * onNewIntent reuses the api field, so it depends on onCreate having run first on the same
 * instance.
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

/**
 * 微信 SDK 回调入口。
 *
 * <p>handleIntent + 处理回调 + finish()；分享结果只记录日志。
 *
 * <p>{@link #onNewIntent(Intent)} 里再调一次 {@code handleIntent}，处理已存在实例收到的新回调。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The third argument is checkSignature; false here, unlike the payment entry activity,
        // which passes true.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, false);
        try {
            boolean handled = api.handleIntent(getIntent(), this);
            XbcLog.d(TAG, "WeChat callback handled: " + handled);
            // An intent the SDK does not recognise triggers no callback, so nothing else would
            // close the activity.
            if (!handled) {
                finish();
            }
        } catch (Exception e) {
            XbcLog.e(TAG, "Exception while handling WeChat callback", e);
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
        XbcLog.d(TAG, "onReq: " + req.getType());
        // 我们不响应微信主动发起的请求，直接关闭
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        int errCode = resp.errCode;
        XbcLog.d(TAG, "onResp: errCode = " + errCode);

        // Only share responses are classified; other response types go straight to finish().
        if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // 微信分享回调
            String result;
            // For example errCode ERR_USER_CANCEL gives "分享取消", while an unlisted code such as -1
            // gives "分享失败，错误码：-1".
            switch (errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "分享成功";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "分享取消";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "分享被拒绝";
                    break;
                default:
                    result = "分享失败，错误码：" + errCode;
                    break;
            }
            XbcLog.d(TAG, "Share result: " + result);
        }

        finish();
    }
}
