/*
 * Drives the update check under Robolectric against a local WebServer. serve points both Config
 * update URLs at the server, each test publishes its own /apk.json reply, and pausing then
 * resuming the activity starts the check. The tests follow the held download, the install intent
 * through the FileProvider, the deletion of older APK files and the toast for a broken link.
 * IntegratedUpdateManager's state is read by reflection.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A5: the APK update, started by the check that runs when the app comes back to the front. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private WebServer server;
    private Page page;

    @Before
    public void serve() throws Exception {
        // /app.json answers version 1.0.0 for the web update URL, and /app.apk serves the text
        // APK-81 as the download body; each test adds /apk.json itself.
        server = new WebServer().put("/app.json", "{\"version\": \"1.0.0\"}").put("/app.apk", "APK-81");
        Config.updateUrl = server.url("/apk.json");
        Config.webUpdateUrl = server.url("/app.json");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private void startAndResume() {
        page = new Page();
        page.finishLoading();
        // The pause/resume pair is what starts the check, run after the page has finished loading.
        page.controller.pause().resume();
    }

    private File apkDir() {
        return page.activity.getExternalFilesDir("apk");
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalledThroughTheFileProvider() throws Exception {
        server.put("/apk.json", "{\"version\": 81, \"download\": \"" + server.url("/app.apk") + "\"}");
        // While the path is held, the download cannot complete, so isDownloading and the progress
        // dialog can be checked; counting down server.release later lets it finish.
        server.heldPath = "/app.apk";
        startAndResume();
        page.await(() -> server.requests.contains("GET /app.apk"));
        IntegratedUpdateManager updates = ReflectionHelpers.getField(page.activity, "updateManager");
        assertTrue(updates.isDownloading);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A second check during the download must not fetch /apk.json again: the last assertion
        // counts exactly one GET.
        updates.safeCheckUpdate();
        server.release.countDown();

        page.await(() -> !updates.isDownloading);
        Intent install = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file name carries the version from /apk.json, so 81 gives app_update_v81.apk in the
        // apk external-files dir, shared as a content URI.
        assertEquals("content://com.mellerex.xbc.fileprovider/apk/app_update_v81.apk", install.getData().toString());
        assertEquals("APK-81", new String(Files.readAllBytes(new File(apkDir(), "app_update_v81.apk").toPath())));
        // Once the install intent has started, an alert with the update title remains showing.
        AlertDialog force = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(force.isShowing());
        assertEquals("版本更新", shadowOf(force).getTitle().toString());
        assertEquals(1, server.requests.stream().filter("GET /apk.json"::equals).count());
    }

    @Test
    public void noUpdateDeletesOldApks() throws Exception {
        // Version 80 counts as no update here, so nothing is downloaded, yet the leftover v79 APK
        // must still be deleted.
        server.put("/apk.json", "{\"version\": 80, \"download\": \"" + server.url("/app.apk") + "\"}");
        page = new Page();
        File old = new File(apkDir(), "app_update_v79.apk");
        old.getParentFile().mkdirs();
        // The old file is written before finishLoading and resume, so it already exists when the
        // check runs.
        Files.write(old.toPath(), "old".getBytes());
        page.finishLoading();
        page.controller.pause().resume();
        page.await(() -> !old.exists());
        assertFalse(server.requests.contains("GET /app.apk"));
    }

    @Test
    public void anUnreachableDownloadIsReported() throws Exception {
        // /missing.apk was never put on the server, so the download fails; the test waits for the
        // error toast and then checks isDownloading is false again.
        server.put("/apk.json", "{\"version\": 81, \"download\": \"" + server.url("/missing.apk") + "\"}");
        startAndResume();
        page.await(() -> "更新失败: 下载链接无效！".equals(ShadowToast.getTextOfLatestToast()));
        IntegratedUpdateManager updates = ReflectionHelpers.getField(page.activity, "updateManager");
        assertFalse(updates.isDownloading);
    }
}
