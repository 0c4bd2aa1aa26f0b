/*
 * Follows a printImage request from the download to the print job. A local WebServer serves a 40
 * by 20 blue PNG, the request makes the app fetch it, and the PrintManager shadow below captures
 * the job name and adapter instead of opening a print dialog. The test then calls the adapter's
 * onLayout itself with A4 settings and reads the document info it reports. The static adapter
 * field is the only link between the app and the test, so it is reset before each test, and a
 * failed download must leave it null.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * B11: printImage downloads the image and hands a print job to the system print manager. The
 * system print dialog is not here: PrintSpooler takes the job the way the print system would, and
 * the test drives its layout. Writing the PDF needs the platform's native PDF library, which
 * Robolectric lacks, so that step is not run (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PrintImageTest.PrintSpooler.class)
public class PrintImageTest {
    private WebServer server;

    /**
     * Takes the place of PrintManager.print for this class through the shadows list in the
     * class-level Config. Its fields are static because Robolectric creates the shadow instances
     * itself.
     */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            adapter = documentAdapter;
            // No PrintJob is handed back; the test needs only the name and adapter the app passed
            // in.
            return null;
        }
    }

    @Before
    public void serve() throws Exception {
        server = new WebServer().putImage("/photo.png", 40, 20, Color.BLUE);
        // Without this reset, an adapter captured by an earlier test would satisfy the wait in the
        // first test and break the null check in the second.
        PrintSpooler.adapter = null;
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    @Test
    public void theImageBecomesAOnePagePrintJob() {
        Page page = new Page();
        page.send("printImage", server.url("/photo.png"));
        // The download is asynchronous, so the looper is run until print has been called.
        page.await(() -> PrintSpooler.adapter != null);
        assertEquals("打印", PrintSpooler.jobName);
        page.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("打印对话框已显示"));

        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // A4 at 300 dpi with no margins is the layout input; the callback receives the document
        // info the adapter builds for these attributes.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        // There are no old attributes and no extras. The info is stored in a one-element array
        // because the anonymous callback can only write through an effectively final local.
        PrintSpooler.adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo documentInfo, boolean changed) {
                info[0] = documentInfo;
            }
        }, null);
        // The document is named after the job name plus .pdf, and the single image lays out as one
        // photo page.
        assertEquals("打印.pdf", info[0].getName());
        assertEquals(1, info[0].getPageCount());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_PHOTO, info[0].getContentType());
    }

    @Test
    public void aBadUrlShowsTheErrorToast() {
        Page page = new Page();
        page.send("printImage", server.url("/missing.png"));
        page.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载图片失败"));
        // A missing image ends in the error toast before print is ever reached.
        assertEquals(null, PrintSpooler.adapter);
    }
}
