/*
 * Stand-in for the carrier number sign-in SDK, which no registry serves (README). No carrier
 * sign-in is possible here: it takes the settings it is given and refuses every token request
 * through the listener, on the main thread, with a JSON result carrying REFUSED_CODE.
 */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class PhoneNumberAuthHelper {
    public static final String REFUSED_CODE = "STAND_IN_REFUSED";

    private TokenResultListener listener;

    private PhoneNumberAuthHelper(TokenResultListener listener) {
        this.listener = listener;
    }

    public static PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        return new PhoneNumberAuthHelper(listener);
    }

    public void setAuthSDKInfo(String info) {
    }

    public Reporter getReporter() {
        return new Reporter();
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void checkEnvAvailable() {
    }

    public void quitLoginPage() {
    }

    public void getLoginToken(Context context, int timeoutMs) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onTokenFailed("{\"code\":\"" + REFUSED_CODE + "\",\"msg\":\"no carrier sign-in here\"}");
            }
        });
    }

    /** The SDK's log reporter. */
    public static class Reporter {
        public void setLoggerEnable(boolean enable) {
        }
    }
}
