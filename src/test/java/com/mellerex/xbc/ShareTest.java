/*
 * Tests the image-share and file-share page commands under Robolectric. Each test serves bytes
 * from a loopback WebServer and sends a command through Page. It then checks the Intent the app
 * started and the numeric status the page gets back: 0 on success, 4 when the download fails, 3
 * when a request field is blank or missing. nextShare waits for a started activity and takes it
 * from the queue. shared checks that the stream URI is a FileProvider URI and turns it into the
 * file under the external Pictures directory that has the same last path segment.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** B12: images and files downloaded from a loopback server and shared to WeChat or the chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebServer server;
    private Page page;

    @Before
    public void start() throws Exception {
        // Only these two paths answer 200. Any other path, such as /missing.jpg, gets a 404 with
        // an empty body.
        server = new WebServer().put("/a.jpg", "JPEG-BYTES").put("/r.pdf", "%PDF-report");
        // Activity checking is turned on before the Page exists, so a share that nothing resolves
        // throws as on a device. The chooser is registered so chooser intents still resolve.
        WeChatStandIn.checkActivitiesWithChooser(app);
        page = new Page();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private Intent nextShare() {
        // The download runs off the test thread, so this polls. peek leaves the intent queued and
        // get removes it, so each call takes exactly one started share.
        page.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private File shared(Intent intent) {
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must come from the app's FileProvider authority, not be a raw file URI.
        assertEquals("com.mellerex.xbc.fileprovider", uri.getAuthority());
        // Only the last segment is used, so this holds as long as the app writes shared files
        // directly under the external Pictures directory.
        return new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
    }

    @Test
    public void anImageGoesToWeChatOrElseToTheChooser() throws Exception {
        WeChatStandIn.install(app);
        String id = page.send("shareImgWX", server.url("/a.jpg"));
        Intent toWeChat = nextShare();
        // With WeChat present, the share names WeChat's share activity explicitly, and the file
        // bytes match what the server sent.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", toWeChat.getComponent().getClassName());
        assertArrayEquals("JPEG-BYTES".getBytes(), Files.readAllBytes(shared(toWeChat).toPath()));
        assertEquals(0, page.reply(id).getInt("status"));

        // With the package gone, the same command falls back to an ACTION_CHOOSER intent that
        // wraps the real send intent.
        shadowOf(app.getPackageManager()).removePackage("com.tencent.mm");
        id = page.send("shareImgWX", server.url("/a.jpg"));
        Intent chooser = nextShare();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared(inner).exists());
        assertEquals(0, page.reply(id).getInt("status"));
    }

    @Test
    public void aFailedDownloadIsAnsweredOnce() throws Exception {
        String id = page.send("shareImgWX", server.url("/missing.jpg"));
        assertEquals(4, page.reply(id).getInt("status"));
        // The condition is polled for up to 1000 ms and its result is ignored. This is a pause
        // that gives a second reply time to arrive, and the next line checks that none did.
        page.await(1000, () -> page.replies(id).size() > 1);
        assertEquals(1, page.replies(id).size());
        // A failed download starts no activity at all.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFileIsSharedUnderItsNormalizedNameAndType() throws Exception {
        WeChatStandIn.install(app);
        // Only the lower-case pdf mapping exists. The application/pdf type asserted below is
        // therefore found for a file named with the upper-case .PDF extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        String id = page.send("shareFileWX", new JSONObject().put("url", server.url("/r.pdf")).put("fileName", " ../月报.PDF "));
        Intent share = nextShare();
        assertEquals("application/pdf", share.getType());
        File file = shared(share);
        assertTrue(file.getName(), file.getName().startsWith("share_file_") && file.getName().endsWith("_月报.PDF"));
        assertArrayEquals("%PDF-report".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(0, page.reply(id).getInt("status"));
    }

    @Test
    public void tooLargeOrIncompleteFileRequestsFail() throws Exception {
        // This is 10 MiB plus one byte, one byte over the limit named in the toast below. The file
        // is rejected with status 4.
        server.files.put("/big.zip", new byte[10 * 1024 * 1024 + 1]);
        String id = page.send("shareFileWX", new JSONObject().put("url", server.url("/big.zip")).put("fileName", "big.zip"));
        assertEquals(4, page.reply(id).getInt("status"));
        page.await(() -> "文件超过微信分享大小限制".equals(ShadowToast.getTextOfLatestToast()));
        // A blank url is answered with status 3 at once, and the next line shows a missing
        // fileName is treated the same way.
        assertEquals(3, page.reply(page.send("shareFileWX", new JSONObject().put("url", " ").put("fileName", "a.txt"))).getInt("status"));
        assertEquals(3, page.reply(page.send("shareFileWX", new JSONObject().put("url", server.url("/r.pdf")))).getInt("status"));
    }
}
