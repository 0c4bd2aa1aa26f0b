package com.mellerex.xbc;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings. The addresses are placeholders on .example hosts; a run points them at its
 * own servers by setting these fields.
 */
public class Config {
    /** Folder of the extracted web content, ending in "/"; set by initialize. */
    public static String LOCAL_WEB_PATH;
    public static String LOCAL_APP_JSON_PATH;

    /** APK update descriptor: {"version": int, "download": apk url}. */
    public static String updateUrl = "https://update.example/pad/apk.json";
    /** Web content descriptor: {"version": "1.2.3", "download": zip url}. */
    public static String webUpdateUrl = "https://update.example/pad/app.json";

    /** On: the dev page below is loaded instead of the bundled content. */
    public static boolean devRemoteMode = false;
    public static String devWebUrl = "https://dev.example/index.html";

    /** Requests from the page arrive as BRIDGE_SCHEME://bridge?type=..&id=..&data=[..]. */
    public static final String BRIDGE_SCHEME = "xbc";

    /** Fallback web page of a shared mini-program card. */
    public static String BASE_URL = "https://www.app-portal.example/";
    public static String ALIYUN_PHONE_AUTH_SECRET = "YOUR_PHONE_AUTH_SECRET";
    /** Front-end appid or userName of a mini-program to its original id (gh_...). */
    public static final Map<String, String> WX_MINI_PROGRAM_APPID_MAP = new HashMap<>();

    /** May run more than once; every run gives the same paths. */
    public static void initialize(Context context) {
        LOCAL_WEB_PATH = context.getFilesDir() + "/web_content/";
        LOCAL_APP_JSON_PATH = LOCAL_WEB_PATH + "app.json";
    }

    public static boolean isDevRemoteMode() {
        return devRemoteMode;
    }

    public static String getDevWebUrl() {
        return devWebUrl;
    }
}
