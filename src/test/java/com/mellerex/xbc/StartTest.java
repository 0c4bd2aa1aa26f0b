/*
 * Starts MainActivity through Page as the manifest does and checks the startup chain. The
 * application gives the printer library its context, starts X5ProcessInitService and installs a
 * default uncaught-exception handler that writes to xbc.log. The activity extracts the bundled web
 * content into web_content, loads it from a file URL, and hides the splash only once loading
 * finishes. Config fields are static and shared across tests, so the dev-mode test restores
 * devRemoteMode in finally. The back-key test drives the shadow WebView's history flag.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A1 start, A2 dev remote mode, A7 back key: MainActivity started from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final File web = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web_content");

    @Test
    public void firstStartExtractsAndLoadsThePageAndASecondStartReusesIt() throws Exception {
        // the application started in the main process: library, log, X5 pre-init service
        assertTrue(net.posprinter.POSConnect.getAppCtx() != null);
        // The first service started in the process must be the X5 pre-init service.
        assertEquals(X5ProcessInitService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The installed handler is called directly instead of crashing a thread, and its log line
        // must land in xbc.log.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "xbc.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: boom"));
        Page page = new Page();
        String index = "file://" + web + "/index.html";
        // Extraction and loading are asynchronous, so the test polls until the WebView's URL is
        // the extracted index.
        page.await(() -> index.equals(page.x5.getUrl()));
        assertTrue(new File(web, "app.json").exists());
        View splash = page.activity.findViewById(R.id.splashImage);
        assertEquals(View.VISIBLE, splash.getVisibility());
        page.finishLoading();
        // The splash goes away only after finishLoading reports the page as loaded.
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, page.activity.findViewById(R.id.thirdPartyWatermark).getVisibility());
        assertTrue(page.activity.isWebPageLoadedForDiag());

        // The extracted file is overwritten before a second start. Finding "changed" afterwards
        // shows the second start does not extract again over existing content.
        Files.write(new File(web, "index.html").toPath(), "changed".getBytes());
        Page second = new Page();
        second.await(() -> index.equals(second.x5.getUrl()));
        assertEquals("changed", new String(Files.readAllBytes(new File(web, "index.html").toPath())));
    }

    @Test
    public void devModeLoadsTheDevPageWithTheWatermark() {
        Config.devRemoteMode = true;
        Config.devWebUrl = "http://127.0.0.1:8080/dev/index.html";
        try {
            Page page = new Page();
            assertEquals(Config.devWebUrl, page.x5.getUrl());
            page.finishLoading();
            assertEquals(View.VISIBLE, page.activity.findViewById(R.id.thirdPartyWatermark).getVisibility());
            assertEquals(View.GONE, page.activity.findViewById(R.id.splashImage).getVisibility());
            // Dev mode loads the remote URL and never creates web_content.
            assertFalse(web.exists());
        } finally {
            Config.devRemoteMode = false;
        }
    }

    @Test
    public void backGoesBackInHistoryThenToTheDesktop() {
        Page page = new Page();
        // When history exists, back calls goBack once and the task stays in front.
        page.shadow.setCanGoBack(true);
        page.activity.onBackPressed();
        assertEquals(1, page.shadow.getGoBackInvocations());
        assertFalse(shadowOf(page.activity).isTaskMovedToBack());
        page.shadow.setCanGoBack(false);
        page.activity.onBackPressed();
        // With no history left, back moves the task to the background and shows a toast instead of
        // finishing.
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        assertEquals("已返回桌面", ShadowToast.getTextOfLatestToast());
    }
}
