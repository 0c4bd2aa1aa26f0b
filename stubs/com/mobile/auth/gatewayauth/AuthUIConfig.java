/*
 * Stand-in for the carrier number sign-in SDK, which no registry serves (README): the sign-in
 * page's settings. No sign-in page is shown here, so the builder takes each setting and keeps none.
 */
package com.mobile.auth.gatewayauth;

/**
 * Each Builder setter returns the same Builder so that calls can be chained, and create() returns
 * a new AuthUIConfig with no fields, so a config is only something to pass on to
 * PhoneNumberAuthHelper.setAuthUIConfig, which also ignores it.
 */
public class AuthUIConfig {
    public static class Builder {
        /**
         * Unlike the carrier SDK, whose create() builds a config from the chained settings, this
         * stub gives the same empty object whatever was set before.
         */
        public AuthUIConfig create() {
            return new AuthUIConfig();
        }

        public Builder setNavHidden(boolean value) {
            return this;
        }

        public Builder setNavReturnHidden(boolean value) {
            return this;
        }

        public Builder setSwitchAccHidden(boolean value) {
            return this;
        }

        public Builder setDialogBottom(boolean value) {
            return this;
        }

        public Builder setDialogWidth(int value) {
            return this;
        }

        public Builder setDialogHeight(int value) {
            return this;
        }

        public Builder setScreenOrientation(int value) {
            return this;
        }

        public Builder setStatusBarHidden(boolean value) {
            return this;
        }

        public Builder setAuthPageActIn(String value1, String value2) {
            return this;
        }

        public Builder setAuthPageActOut(String value1, String value2) {
            return this;
        }

        public Builder setTapAuthPageMaskClosePage(boolean value) {
            return this;
        }

        public Builder setLogoImgPath(String value) {
            return this;
        }

        public Builder setLogoWidth(int value) {
            return this;
        }

        public Builder setLogoHeight(int value) {
            return this;
        }

        public Builder setLogoOffsetY(int value) {
            return this;
        }

        public Builder setNumFieldOffsetY(int value) {
            return this;
        }

        public Builder setLogBtnOffsetY(int value) {
            return this;
        }

        public Builder setLogBtnHeight(int value) {
            return this;
        }

        public Builder setLogBtnBackgroundPath(String value) {
            return this;
        }

        public Builder setPrivacyBefore(String value) {
            return this;
        }

        public Builder setAppPrivacyOne(String value1, String value2) {
            return this;
        }

        public Builder setAppPrivacyTwo(String value1, String value2) {
            return this;
        }

        public Builder setAppPrivacyColor(int value1, int value2) {
            return this;
        }

        public Builder setVendorPrivacyPrefix(String value) {
            return this;
        }

        public Builder setVendorPrivacySuffix(String value) {
            return this;
        }

        public Builder setPrivacyOffsetY_B(int value) {
            return this;
        }

        public Builder setPrivacyAlertIsNeedShow(boolean value) {
            return this;
        }

        public Builder setPrivacyAlertIsNeedAutoLogin(boolean value) {
            return this;
        }

        public Builder setTapPrivacyAlertMaskCloseAlert(boolean value) {
            return this;
        }

        public Builder setPrivacyAlertAlignment(int value) {
            return this;
        }

        public Builder setPrivacyAlertWidth(int value) {
            return this;
        }

        public Builder setPrivacyAlertHeight(int value) {
            return this;
        }

        public Builder setPrivacyAlertCornerRadiusArray(int[] value) {
            return this;
        }

        public Builder setPrivacyAlertBackgroundColor(int value) {
            return this;
        }

        public Builder setPrivacyAlertMaskAlpha(float value) {
            return this;
        }

        public Builder setPrivacyAlertCloseBtnShow(boolean value) {
            return this;
        }

        public Builder setPrivacyAlertTitleContent(String value) {
            return this;
        }

        public Builder setPrivacyAlertTitleTextSize(int value) {
            return this;
        }

        public Builder setPrivacyAlertTitleColor(int value) {
            return this;
        }

        public Builder setPrivacyAlertTitleOffsetY(int value) {
            return this;
        }

        public Builder setPrivacyAlertBefore(String value) {
            return this;
        }

        public Builder setPrivacyAlertContentTextSize(int value) {
            return this;
        }

        public Builder setPrivacyAlertContentColor(int value) {
            return this;
        }

        public Builder setPrivacyAlertContentBaseColor(int value) {
            return this;
        }

        public Builder setPrivacyAlertContentMarginLeft(int value) {
            return this;
        }

        public Builder setPrivacyAlertContentMarginRight(int value) {
            return this;
        }

        public Builder setPrivacyAlertBtnContent(String value) {
            return this;
        }

        public Builder setPrivacyAlertBtnTextColor(int value) {
            return this;
        }

        public Builder setPrivacyAlertBtnTextSize(int value) {
            return this;
        }

        public Builder setPrivacyAlertBtnHeigth(int value) {
            return this;
        }

        public Builder setPrivacyAlertBtnWidth(int value) {
            return this;
        }

        public Builder setPrivacyAlertBtnBackgroundImgPath(String value) {
            return this;
        }
    }
}
