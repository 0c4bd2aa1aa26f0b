/*
 * Drives the bridge end to end through Page: each test sends a request URL into the WebView's
 * client, then runs the main looper until the XBC.callback reply with the matching id arrives, and
 * checks its status and data. A fresh Page, and so a fresh MainActivity, is built before every
 * test. That means request ids restart at 1 and no clipboard or toast state carries over from one
 * test to the next.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** B1-B3 and B14: requests sent as bridge URLs, answered through XBC.callback. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private Page page;

    @Before
    public void start() {
        // Page drives the activity through its whole start, so each test begins with a running
        // activity whose WebView client can take bridge URLs.
        page = new Page();
    }

    @Test
    public void versionAnswersTheAppVersion() throws Exception {
        JSONObject reply = page.reply(page.send("version"));
        assertEquals(0, reply.getInt("status"));
        JSONObject data = reply.getJSONObject("data");
        assertEquals("2.8.1", data.getString("version"));
        assertEquals(1052, data.getInt("code"));
        assertEquals(0, data.getInt("hotCode"));
    }

    @Test
    public void toastShowsThenSucceeds() throws Exception {
        JSONObject reply = page.reply(page.send("toast", "打印完成"));
        assertEquals(0, reply.getInt("status"));
        assertEquals("打印完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiedTextIsReadBackAndAnEmptyClipboardIsStatus5() throws Exception {
        // A new activity starts with an empty clipboard, so readText answers status 5 with error
        // "empty" until something is copied.
        JSONObject empty = page.reply(page.send("readText"));
        assertEquals(5, empty.getInt("status"));
        assertEquals("empty", empty.getString("error"));

        page.send("copyText", "订单 42");
        assertEquals("订单 42", page.reply(page.send("readText")).getJSONObject("data").getString("text"));
        // A non-string argument is copied as its JSON text, so reading it back gives the
        // serialized object rather than a string.
        page.send("copyText", new JSONObject().put("no", 42));
        assertEquals("{\"no\":42}", page.reply(page.send("readText")).getJSONObject("data").getString("text"));
        ClipboardManager clipboard = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.hasPrimaryClip());
    }

    @Test
    public void badRequestsGetTheirErrorStatus() throws Exception {
        // A request with an id but no type gets status 3. A request with a type but no id is
        // answered under the id text "null".
        page.sendUrl(Config.BRIDGE_SCHEME + "://bridge?id=7&data=[]");
        assertEquals(3, page.reply("7").getInt("status"));
        page.sendUrl(Config.BRIDGE_SCHEME + "://bridge?type=version&data=[]");
        assertEquals(3, page.reply("null").getInt("status"));
        // An unknown type gets status 2, which is distinct from the status 3 for malformed
        // requests.
        page.sendUrl(Config.BRIDGE_SCHEME + "://bridge?type=fly&id=8&data=[]");
        assertEquals(2, page.reply("8").getInt("status"));
        // %7B%7D is the encoded "{}", so data is an object instead of an array; that, and data
        // missing altogether, both give status 3.
        page.sendUrl(Config.BRIDGE_SCHEME + "://bridge?type=version&id=9&data=%7B%7D");
        assertEquals(3, page.reply("9").getInt("status"));
        page.sendUrl(Config.BRIDGE_SCHEME + "://bridge?type=version&id=10");
        assertEquals(3, page.reply("10").getInt("status"));
    }
}
