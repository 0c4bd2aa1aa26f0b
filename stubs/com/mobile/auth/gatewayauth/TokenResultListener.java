/*
 * Stand-in for the carrier number sign-in SDK, which no registry serves (README): the token
 * listener as PhoneAuthManager uses it.
 */
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String result);

    void onTokenFailed(String result);
}
