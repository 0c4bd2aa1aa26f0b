/*
 * Exercises the web-content update check, which runs when the page starts and again on each pause
 * and resume. The check fetches Config.webUpdateUrl and compares its version with the installed
 * one part by part. When the remote version is newer, it downloads the zip, checks it, replaces
 * web_content and reloads with cache and history cleared. Toasts mark success or failure. An
 * index.html that still contains XBC.callback shows the bundled content survived. The last test
 * covers the bounded automatic repair of a failing local page.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A3 repair and A4 web content update, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final File web = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web_content");
    private WebServer server;

    @Before
    public void serve() throws Exception {
        server = new WebServer();
        // Both URLs are pointed at this test's server before any Page is built, because building a
        // Page triggers the first check.
        Config.webUpdateUrl = server.url("/app.json");
        Config.updateUrl = server.url("/apk.json");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private String index() throws Exception {
        return new String(Files.readAllBytes(new File(web, "index.html").toPath()), "UTF-8");
    }

    @Test
    public void aNewerVersionIsDownloadedSwappedAndReloaded() throws Exception {
        server.put("/app.json", "{\"version\": \"1.0.10\", \"download\": \"" + server.url("/web.zip") + "\"}");
        // The zip's own app.json names main.html as the entry page. The reload therefore goes to
        // main.html, and the old index.html is gone because content is replaced, not merged.
        server.files.put("/web.zip", WebServer.zip("app.json", "{\"version\": \"1.0.10\", \"index\": \"main.html\"}",
                "main.html", "new page"));
        Page page = new Page();
        page.await(() -> "内容已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new page", new String(Files.readAllBytes(new File(web, "main.html").toPath()), "UTF-8"));
        assertFalse(new File(web, "index.html").exists());
        assertEquals("file://" + web + "/main.html", page.x5.getUrl());
        assertTrue(page.shadow.wasClearCacheCalled() && page.shadow.wasClearHistoryCalled());
    }

    @Test
    public void theSameOrAnOlderVersionChangesNothing() throws Exception {
        // the bundled content is 1.0.0; parts compare as numbers, missing parts as 0
        server.put("/app.json", "{\"version\": \"1.0\", \"download\": \"" + server.url("/web.zip") + "\"}");
        // 1.0 equals the bundled 1.0.0, since missing parts count as 0, so the first check must
        // not download anything.
        Page page = new Page();
        page.await(() -> server.requests.contains("GET /app.json"));
        page.finishLoading();
        server.put("/app.json", "{\"version\": \"0.99.99\", \"download\": \"" + server.url("/web.zip") + "\"}");
        // Pausing and resuming runs the check a second time. This time 0.99.99 is compared and is
        // older.
        page.controller.pause().resume();
        page.await(() -> server.requests.stream().filter("GET /app.json"::equals).count() == 2);
        // The condition is never true, so this just waits 300 ms to give any download a chance to
        // be requested before the next assertion.
        page.await(300, () -> false);
        assertFalse(server.requests.contains("GET /web.zip"));
        assertTrue(index().contains("XBC.callback"));
    }

    @Test
    public void aBrokenZipOrAWrongVersionKeepsTheOldContent() throws Exception {
        server.put("/app.json", "{\"version\": \"1.1\", \"download\": \"" + server.url("/web.zip") + "\"}");
        // The manifest offers 1.1, but the body is not a zip. The update fails and the bundled
        // index stays in place.
        server.put("/web.zip", "not a zip");
        Page page = new Page();
        page.await(() -> "更新失败: 网页内容更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(index().contains("XBC.callback"));

        ShadowToast.reset();
        // The zip itself says 1.2 while the manifest said 1.1. That mismatch must also be
        // rejected.
        server.files.put("/web.zip", WebServer.zip("app.json", "{\"version\": \"1.2\"}", "index.html", "wrong"));
        page.finishLoading();
        page.controller.pause().resume();
        page.await(() -> "更新失败: 网页内容更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(index().contains("XBC.callback"));

        // a zip cut short in its second file leaves nothing for the next update to ship
        ShadowToast.reset();
        // A random number of 80000 bits with a fixed seed gives a long, repeatable hex text. This
        // makes big.txt large enough that halving the zip cuts into it after stale.html is
        // complete.
        byte[] whole = WebServer.zip("stale.html", "half", "big.txt", new BigInteger(80000, new Random(1)).toString(16));
        server.files.put("/web.zip", Arrays.copyOf(whole, whole.length / 2));
        page.controller.pause().resume();
        page.await(() -> "更新失败: 网页内容更新失败".equals(ShadowToast.getTextOfLatestToast()));
        server.put("/app.json", "{\"version\": \"1.3\", \"download\": \"" + server.url("/web.zip") + "\"}");
        server.files.put("/web.zip", WebServer.zip("app.json", "{\"version\": \"1.3\"}", "index.html", "v3"));
        page.controller.pause().resume();
        page.await(() -> "内容已更新".equals(ShadowToast.getTextOfLatestToast()));
        String[] files = web.list();
        Arrays.sort(files);
        // After the cut zip and then a good 1.3 update, only the 1.3 zip's two files are present.
        // The partly extracted stale.html was not kept and carried forward.
        assertEquals("[app.json, index.html]", Arrays.toString(files));
    }

    @Test
    public void aFailingLocalPageIsRepairedABoundedNumberOfTimes() throws Exception {
        Page page = new Page();
        String url = "file://" + web + "/index.html";
        page.await(() -> url.equals(page.x5.getUrl()));
        page.finishLoading();
        // The loop runs one more time than the limit. Each attempt up to the limit must restore
        // and reload the page, and the extra attempt must not.
        for (int attempt = 1; attempt <= WebViewManager.MAX_AUTO_REPAIR_ATTEMPTS + 1; attempt++) {
            assertEquals(attempt <= WebViewManager.MAX_AUTO_REPAIR_ATTEMPTS, failAndRepair(page, url));
        }
        // new content loaded by an update starts the count again
        server.put("/app.json", "{\"version\": \"2.0\", \"download\": \"" + server.url("/web.zip") + "\"}");
        server.files.put("/web.zip", WebServer.zip("app.json", "{\"version\": \"2.0\", \"index\": \"index.html\"}", "index.html", "v2"));
        page.finishLoading();
        page.controller.pause().resume();
        page.await(() -> "内容已更新".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(failAndRepair(page, url));
    }

    /** Breaks the local page and reports its load error; true when it was restored and reloaded. */
    private boolean failAndRepair(Page page, String url) {
        // Deleting the entry file is what makes the local page fail, and what a repair has to
        // restore.
        new File(web, "index.html").delete();
        int loads = page.loaded.size();
        // The error is reported through the real WebViewClient for the local URL. It is passed as
        // a separate String instance equal to url, so only an equals comparison can match it.
        page.shadow.getWebViewClient().onReceivedError(page.web, -1, "not found", new String(url));
        // A repair shows up as a new entry in page.loaded within two seconds. Otherwise await
        // returns false.
        boolean reloaded = page.await(2000, () -> page.loaded.size() > loads);
        // A reload must happen if and only if index.html was put back.
        assertEquals(reloaded, new File(web, "index.html").exists());
        page.finishLoading();
        return reloaded;
    }
}
