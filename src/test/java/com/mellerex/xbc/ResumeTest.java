/*
 * Covers what MainActivity does on its way back from the background: the cover showing the last
 * frame, the delayed update check, and the restart after a long absence. Config's update URLs
 * point at a local WebServer, so any check shows up in server.requests. The devRemoteMode flag is
 * static, so it is reset after every test. The tests pair idleFor, which moves the looper clock,
 * with Thread.sleep, which gives the server real time to log a request if one was made.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A6: back from the background. Native graphics, so that the saved frame has real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResumeTest {
    private WebServer server;

    @Before
    public void serve() throws Exception {
        // Only whether these two files are fetched is checked; their contents just need to parse.
        server = new WebServer().put("/apk.json", "{\"version\": 80, \"download\": \"\"}").put("/app.json", "{\"version\": \"1.0.0\"}");
        Config.updateUrl = server.url("/apk.json");
        Config.webUpdateUrl = server.url("/app.json");
    }

    @After
    public void stop() throws Exception {
        Config.devRemoteMode = false;
        server.close();
    }

    /**
     * Moves the main looper's clock ahead by ms and runs each task that comes due, without waiting
     * in real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theCoverShowsTheSavedFrameAndIsDismissed() {
        Page page = new Page();
        page.finishLoading();
        ImageView cover = page.activity.findViewById(R.id.resumeCover);
        page.controller.pause().stop();
        page.controller.restart();
        // A restart after stop shows the cover at once.
        assertEquals(View.VISIBLE, cover.getVisibility());
        // Paused again before the cover is gone: the new capture must not recycle the shown frame
        page.controller.pause();
        // idleFor with zero runs the tasks already due, so anything the pause posted has run
        // before the bitmap is checked.
        idle(0);
        assertFalse(((BitmapDrawable) cover.getDrawable()).getBitmap().isRecycled());
        page.controller.resume();
        // After resume the cover is hidden by a posted task, so the looper must run until it is
        // gone.
        page.await(() -> cover.getVisibility() == View.GONE);
    }

    @Test
    public void theUpdateCheckRuns500msAfterAResumeOfALoadedLocalPage() throws Exception {
        Page page = new Page();
        // The URL is set but onPageFinished has not been delivered, so the page does not yet count
        // as loaded.
        page.await(() -> page.x5.getUrl() != null);
        page.controller.pause().resume();
        idle(1000);
        Thread.sleep(300);
        assertFalse("not before the page has loaded", server.requests.contains("GET /apk.json"));

        page.finishLoading();
        page.controller.pause().resume();
        // 400 ms after resume is still short of 500, so nothing has been fetched; the next 100 ms
        // reaches 500 and the check goes out.
        idle(400);
        Thread.sleep(300);
        assertFalse(server.requests.contains("GET /apk.json"));
        idle(100);
        page.await(() -> server.requests.contains("GET /apk.json"));
    }

    @Test
    public void devModeSkipsTheUpdateCheck() throws Exception {
        Config.devRemoteMode = true;
        Page page = new Page();
        page.finishLoading();
        page.controller.pause().resume();
        idle(1000);
        Thread.sleep(300);
        // With devRemoteMode on, neither update URL is requested, even after a loaded page
        // resumes.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void moreThan15MinutesAwayRestartsTheActivity() {
        Page page = new Page();
        page.finishLoading();
        page.controller.pause();
        // MainActivity reads the wall clock, so the pause is moved 15 minutes and a second back
        org.robolectric.util.ReflectionHelpers.setField(page.activity, "backgroundTime",
                System.currentTimeMillis() - Duration.ofMinutes(15).plusSeconds(1).toMillis());
        page.controller.resume();
        idle(10);
        // Resuming more than 15 minutes after the pause starts MainActivity again with CLEAR_TOP
        // and finishes the current instance.
        Intent restart = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.activity.isFinishing());
    }
}
