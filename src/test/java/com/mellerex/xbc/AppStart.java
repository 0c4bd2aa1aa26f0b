package com.mellerex.xbc;

import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (start.sh, README): starts the app in Robolectric as Android would, prints
 * what the screen shows, then hands each request URL in the property xbc.requests to the
 * WebView's client as the page's script would, and prints every XBC.callback reply.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Page page = new Page();
        page.await(() -> page.x5.getUrl() != null);
        page.finishLoading();
        System.out.println("screen: loaded " + page.x5.getUrl());
        System.out.println("screen: splash " + shown(page.activity.findViewById(R.id.splashImage)));
        System.out.println("screen: watermark " + shown(page.activity.findViewById(R.id.thirdPartyWatermark)));
        for (String url : System.getProperty("xbc.requests", "").trim().split("\\s+")) {
            if (url.isEmpty()) {
                continue;
            }
            System.out.println("request: " + url);
            page.sendUrl(url);
            String id = String.valueOf(Uri.parse(url).getQueryParameter("id"));
            if (!page.await(5000, () -> !page.replies(id).isEmpty())) {
                System.out.println("reply: none for id " + id);
            }
        }
        page.await(500, () -> false);
        for (String url : page.loaded) {
            if (url.startsWith("javascript:XBC.callback")) {
                System.out.println("reply: " + url.substring("javascript:".length()));
            }
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
