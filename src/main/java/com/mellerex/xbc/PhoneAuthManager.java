/*
 * Runs a one-tap phone-number login on the gateway auth SDK. warmUp sets the app's auth key on a
 * helper ahead of time. getToken builds a landscape-sized dialog login page, opens it and turns
 * the SDK's JSON callbacks into a TokenCallback result. Both paths get the helper through
 * createHelper, which can yield null (the code logs emulators as the common case), and each caller
 * then stops early. Each outcome the listener reports first closes the login page and detaches the
 * listener, then calls the callback.
 */
package com.mellerex.xbc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

/**
 * 阿里云号码认证（一键登录）管理类
 * 职责：SDK 初始化预热、获取 token、结果回调
 */
public class PhoneAuthManager {

    private static final String TAG = "PhoneAuthManager";
    /**
     * Passed to getLoginToken as the time limit, in milliseconds, for the token request.
     */
    private static final int TOKEN_TIMEOUT_MS = 5000;
    private static final String SDK_UNAVAILABLE_MSG = "当前环境不支持号码认证（请使用真机并插入 SIM 卡）";

    /**
     * Result sink for getToken: onSuccess gets the token string, and onFailure gets a code (an SDK
     * result code, PARSE_ERROR, UNKNOWN or SDK_UNAVAILABLE) and a readable message.
     */
    public interface TokenCallback {
        void onSuccess(String token);
        void onFailure(String errorCode, String errorMsg);
    }

    // ─── SDK 预热 ────────────────────────────────────────────────────────────

    private static PhoneNumberAuthHelper createHelper(Context context, TokenResultListener listener) {
        // getInstance is given the listener that will receive token results; a null return is only
        // logged here and passed through, so every caller must check it.
        PhoneNumberAuthHelper helper = PhoneNumberAuthHelper.getInstance(context, listener);
        if (helper == null) {
            XbcLog.w(TAG, "PhoneNumberAuthHelper 未初始化，跳过（常见于 Android 模拟器）");
        }
        return helper;
    }

    public static void warmUp(Context context) {
        // The listeners are no-ops because no token is requested here; only the key is set.
        PhoneNumberAuthHelper helper = createHelper(context, new TokenResultListener() {
            @Override public void onTokenSuccess(String result) { }
            @Override public void onTokenFailed(String result)  { }
        });
        if (helper == null) return;
        // Registers the app's auth key with the SDK; getToken sets it again on its own helper
        // before requesting a token.
        helper.setAuthSDKInfo(Config.ALIYUN_PHONE_AUTH_SECRET);
        XbcLog.d(TAG, "warmUp 完成");
    }

    // ─── 圆角 Logo 构建 ──────────────────────────────────────────────────────

    /**
     * 创建带圆角的 logo Drawable，用于 setLogoImgDrawable。
     * 圆角半径 16dp，使用 RoundedBitmapDrawable 实现；失败时返回 null。
     */
    private static Drawable buildRoundedLogo(Activity activity) {
        try {
            // A null decode becomes a null result, and getToken then keeps the logo set by
            // setLogoImgPath.
            Bitmap src = BitmapFactory.decodeResource(activity.getResources(), R.drawable.logo);
            if (src == null) return null;
            float density = activity.getResources().getDisplayMetrics().density;
            // setCornerRadius takes pixels, so 16dp is scaled by density: at density 3.0 the
            // radius is 48px.
            float radius = 16 * density; // 圆角半径 16dp
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                    activity.getResources(), src);
            rounded.setCornerRadius(radius);
            return rounded;
        } catch (Exception e) {
            XbcLog.w(TAG, "圆角 logo 创建失败", e);
            return null;
        }
    }

    // ─── 获取 Token ──────────────────────────────────────────────────────────

    public static void getToken(Activity activity, TokenCallback callback) {
        // holder 让 listener 内部引用 helper，避免在 createHelper 执行前捕获 null
        final PhoneNumberAuthHelper[] holder = new PhoneNumberAuthHelper[1];

        // An anonymous class can only capture effectively final locals, and helper is not assigned
        // while this expression runs, so the listener reads the helper from holder.
        PhoneNumberAuthHelper helper = createHelper(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String result) {
                // 不记录原始结果，其中可能包含登录 token
                XbcLog.d(TAG, "onTokenSuccess");
                try {
                    TokenRet tokenRet = TokenRet.fromJson(result);
                    // Code 600001 is only logged, and 600000 is the one that delivers the token;
                    // any other code arriving here is ignored and the callback is not called.
                    if ("600001".equals(tokenRet.getCode())) {
                        XbcLog.i(TAG, "唤起授权页成功");
                    } else if ("600000".equals(tokenRet.getCode())) {
                        // Closing the page and clearing the listener before calling back keeps
                        // further SDK events from reaching this listener once the caller has a
                        // result.
                        if (holder[0] != null) holder[0].quitLoginPage();
                        if (holder[0] != null) holder[0].setAuthListener(null);
                        callback.onSuccess(tokenRet.getToken());
                    }
                } catch (Exception e) {
                    // Unparseable JSON, or a null TokenRet whose getCode throws, ends the flow as
                    // PARSE_ERROR after the same teardown.
                    XbcLog.e(TAG, "解析 token 失败", e);
                    if (holder[0] != null) holder[0].quitLoginPage();
                    if (holder[0] != null) holder[0].setAuthListener(null);
                    callback.onFailure("PARSE_ERROR", e.getMessage());
                }
            }

            @Override
            public void onTokenFailed(String result) {
                XbcLog.w(TAG, "onTokenFailed: " + result);
                // Teardown comes before parsing, so the page closes even when parsing throws.
                if (holder[0] != null) holder[0].quitLoginPage();
                if (holder[0] != null) holder[0].setAuthListener(null);
                try {
                    TokenRet tokenRet = TokenRet.fromJson(result);
                    // A null parse result reports UNKNOWN; code 700000 gets the cancel message,
                    // and every other code gets a message that embeds the raw result.
                    String code = tokenRet != null ? tokenRet.getCode() : "UNKNOWN";
                    String msg = "700000".equals(code) ? "用户取消登录" : "获取 token 失败：" + result;
                    callback.onFailure(code, msg);
                } catch (Exception e) {
                    // If parsing throws, the raw result goes out as the message with code UNKNOWN.
                    callback.onFailure("UNKNOWN", result);
                }
            }
        });
        // Filled only after getInstance returns; until then holder[0] is null, which is why each
        // use inside the listener checks for null.
        holder[0] = helper;

        if (helper == null) {
            // Returns before any UI setup, so the caller hears this failure during the getToken
            // call itself.
            callback.onFailure("SDK_UNAVAILABLE", SDK_UNAVAILABLE_MSG);
            return;
        }

        // 关闭 SDK 日志上报
        try { helper.getReporter().setLoggerEnable(false); } catch (Exception ignored) {}
        helper.setAuthSDKInfo(Config.ALIYUN_PHONE_AUTH_SECRET);

        // dp 换算
        DisplayMetrics dm = new DisplayMetrics();
        // Raw pixel metrics of the default display; the dialog is sized as if in landscape
        // whatever the current rotation, using the longer side as width and the shorter as height.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float d = dm.density;
        // On a 2400×1080px display at density 2.75 this gives 872×392dp, so smallScreen is true
        // and the dialog becomes 610×352dp.
        int screenWidthDp  = (int) (Math.max(dm.widthPixels, dm.heightPixels) / d); // 横屏宽度
        int screenHeightDp = (int) (Math.min(dm.widthPixels, dm.heightPixels) / d); // 横屏高度

        boolean smallScreen = screenHeightDp < 480;
        // 弹窗宽：横屏时约为屏幕宽度的 52%~70%
        int dialogWidthDp  = (int) (screenWidthDp  * (smallScreen ? 0.70f : 0.52f));
        // 弹窗高：约为屏幕高度的 70%~90%
        int dialogHeightDp = (int) (screenHeightDp * (smallScreen ? 0.90f : 0.70f));

        XbcLog.d(TAG, "横屏 " + screenWidthDp + "×" + screenHeightDp + "dp → 弹窗 " + dialogWidthDp + "×" + dialogHeightDp + "dp" + " smallScreen=" + smallScreen);

        // Each element scales from the dialog height, then is capped (logo, button) or floored
        // (privacy offset): for a 352dp dialog, logo = min(85, 88) = 85, button = min(48, 52) =
        // 48, privacy offset = max(12, 21) = 21.
        int logoSizeDp    = Math.min(85,  (int)(dialogHeightDp * 0.25f));
        int logBtnH       = Math.min(48,  (int)(dialogHeightDp * 0.15f));
        int pPrivacyY     = Math.max(12,  (int)(dialogHeightDp * 0.06f));

        // 圆角 logo Drawable（预先裁剪）
        Drawable roundedLogo = buildRoundedLogo(activity);

        // SCREEN_ORIENTATION_BEHIND makes the page take the orientation of the activity beneath
        // it; animations and images are given by resource name, matching auth_fade_in,
        // auth_fade_out, logo and btn_login_green.
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
                .setNavHidden(true)
                .setNavReturnHidden(true)  // 隐藏返回按钮
                .setSwitchAccHidden(true)
                .setDialogBottom(false)
                .setDialogWidth(dialogWidthDp)
                .setDialogHeight(dialogHeightDp)
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND)
                .setStatusBarHidden(true)
                .setAuthPageActIn("auth_fade_in", "")
                .setAuthPageActOut("", "auth_fade_out")
                .setTapAuthPageMaskClosePage(true)
                // ── Logo（圆角通过 setLogoImgDrawable 注入；回退用原始 logo ID）──
                .setLogoImgPath("logo")
                .setLogoWidth(logoSizeDp)
                .setLogoHeight(logoSizeDp)
                .setLogoOffsetY((int)(dialogHeightDp * 0.08f))
                // ── 手机号 ──
                .setNumFieldOffsetY((int)(dialogHeightDp * 0.40f))
                // ── 登录按钮 ──
                .setLogBtnOffsetY((int)(dialogHeightDp * 0.56f))
                .setLogBtnHeight(logBtnH)
                .setLogBtnBackgroundPath("btn_login_green")
                // ── 协议 ──
                .setPrivacyBefore("登录即同意")
                .setAppPrivacyOne("《示例应用用户协议》", "http://www.app-portal.example/user.html")
                .setAppPrivacyTwo("《示例应用隐私政策》", "http://www.app-portal.example/privacy.html")
                .setAppPrivacyColor(Color.parseColor("#999999"), Color.parseColor("#478ff3"))
                .setVendorPrivacyPrefix("《").setVendorPrivacySuffix("》")
                .setPrivacyOffsetY_B(pPrivacyY);

        // ── 协议未勾选时弹出的 alert ──
        int alertW   = Math.min(400, (int)(screenWidthDp  * 0.50f));
        // Alert size is capped at 400×240dp: in the 872×392dp example 436 becomes 400 and 258
        // becomes 240, and the button is then 352dp wide, leaving 24dp each side to match the
        // content margins.
        int alertH   = Math.min(240, (int)(screenHeightDp * 0.66f));
        int alertBtnW = alertW - 48;
        int alertR   = 16;
        builder.setPrivacyAlertIsNeedShow(true)
               .setPrivacyAlertIsNeedAutoLogin(true)
               .setTapPrivacyAlertMaskCloseAlert(true)
               .setPrivacyAlertAlignment(Gravity.CENTER)
               .setPrivacyAlertWidth(alertW)
               .setPrivacyAlertHeight(alertH)
               .setPrivacyAlertCornerRadiusArray(new int[]{alertR, alertR, alertR, alertR})
               .setPrivacyAlertBackgroundColor(Color.WHITE)
               .setPrivacyAlertMaskAlpha(0.4f)
               .setPrivacyAlertCloseBtnShow(false)
               .setPrivacyAlertTitleContent("温馨提示")
               .setPrivacyAlertTitleTextSize(18)
               .setPrivacyAlertTitleColor(Color.BLACK)
               .setPrivacyAlertTitleOffsetY(16)
               .setPrivacyAlertBefore("我已阅读并同意")
               .setPrivacyAlertContentTextSize(15)
               .setPrivacyAlertContentColor(Color.parseColor("#478ff3"))
               .setPrivacyAlertContentBaseColor(Color.parseColor("#333333"))
               .setPrivacyAlertContentMarginLeft(24)
               .setPrivacyAlertContentMarginRight(24)
               .setPrivacyAlertBtnContent("同意并继续")
               .setPrivacyAlertBtnTextColor(Color.WHITE)
               .setPrivacyAlertBtnTextSize(17)
               .setPrivacyAlertBtnHeigth(44)
               .setPrivacyAlertBtnWidth(alertBtnW)
               .setPrivacyAlertBtnBackgroundImgPath("btn_login_green");

        // 若 setLogoImgDrawable 存在，注入圆角 logo Drawable
        if (roundedLogo != null) {
            try {
                // Looked up by reflection, so a builder without this method only logs a warning
                // and the logo from setLogoImgPath stays in effect.
                java.lang.reflect.Method m = builder.getClass()
                        .getMethod("setLogoImgDrawable", Drawable.class);
                m.invoke(builder, roundedLogo);
                XbcLog.d(TAG, "圆角 logo 已通过 setLogoImgDrawable 设置");
            } catch (Exception e) {
                XbcLog.w(TAG, "setLogoImgDrawable 不可用，使用 setLogoImgPath 回退: " + e.getMessage());
            }
        }

        // 应用 UI 配置并拉起授权弹窗
        holder[0].setAuthUIConfig(builder.create());
        holder[0].checkEnvAvailable();
        // Starts the token request with the 5000ms limit; the outcome reaches the caller only
        // through the listener above, not through this method's return.
        holder[0].getLoginToken(activity, TOKEN_TIMEOUT_MS);
    }
}
