/*
 * Checks the TSPL command layer byte for byte through an Ethernet connection to a loopback
 * TcpPrinter. It covers label commands, plain and deflate-compressed bitmaps, and queries whose
 * text answers the printer's rule builds from the request. It also covers the error codes for
 * silent, malformed or closed printers, and the waits for the printer to answer after sending.
 * open sets the printer and connection fields that the tests then write to, read from or close.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.posprinter.Printers.await;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C3-C5: TSPL commands, queries and completion waits against a stand-in printer on loopback TCP. */
@RunWith(RobolectricTestRunner.class)
public class TsplPrinterTest {
    /**
     * Set by open; tests write to it and close it.
     */
    private Printers.TcpPrinter printer;
    private IDeviceConnection conn;

    @Before
    public void init() {
        POSConnect.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Connects synchronously with no listener, so the TSPLPrinter is given a connection that is
     * already open.
     */
    private TSPLPrinter open(Function<String, String> answer) throws Exception {
        printer = new Printers.TcpPrinter(answer);
        conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        assertTrue(conn.connectSync(printer.info(), null));
        return new TSPLPrinter(conn);
    }

    /**
     * 16 x 2 pixels, with the left eight black and the right eight white, so each row is exactly
     * two bytes.
     */
    private static Bitmap halfBlack() {
        Bitmap bmp = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 2; y++)
            for (int x = 0; x < 16; x++)
                bmp.setPixel(x, y, x < 8 ? Color.BLACK : Color.WHITE);
        return bmp;
    }

    @Test
    public void labelCommandsGiveTheirBytes() throws Exception {
        TSPLPrinter tspl = open(s -> null);
        // No reply is needed; each call adds its command, and print(1) adds PRINT 1.
        tspl.sizeMm(40, 30).gapMm(2, 0).density(14).reference(0, 0).direction(0).codePage("936").cls()
                .text(8, 10, "TSS24.BF2", 0, 1, 1, "Hi")
                .barcode(10, 20, "128", 50, "123")
                .qrcode(5, 6, "M", 4, "A", 0, "QR")
                .box(1, 2, 10, 20, 3)
                .bar(0, 0, 100, 2);
        tspl.print(1);
        // sizeMm and gapMm print floats, and direction adds a second 0. barcode fills in 1,0,2,2
        // between height and content. box turns width 10 and height 20 into the end corner 1 + 10
        // = 11, 2 + 20 = 22.
        String expected = "SIZE 40.0,30.0\r\nGAP 2.0,0.0\r\nDENSITY 14\r\nREFERENCE 0,0\r\nDIRECTION 0,0\r\nCODEPAGE 936\r\n\r\n"
                + "TEXT 8,10,\"TSS24.BF2\",0,1,1,\"Hi\"\r\n"
                + "BARCODE 10,20,\"128\",50,1,0,2,2,\"123\"\r\n"
                + "QRCODE 5,6,M,4,A,0,\"QR\"\r\n"
                + "BOX 1,2,11,22,3\r\n"
                + "BAR 0,0,100,2\r\n"
                + "PRINT 1\r\n";
        // Waits on length only and then compares everything, so missing and extra bytes both fail.
        await(() -> printer.text().length() >= expected.length());
        assertEquals(expected, printer.text());
        printer.close();
    }

    @Test
    public void bitmapsCarryTheirDotRows() throws Exception {
        TSPLPrinter tspl = open(s -> null);
        tspl.bitmap(0, 0, 0, 100, halfBlack());
        // Width in bytes is 16 / 8 = 2, height is 2 and mode is 0, followed by the raw row bytes
        // with no length field.
        byte[] plain = "BITMAP 0,0,2,2,0,".getBytes();
        // Black is 0 and white is 1 in TSPL rows, so each row of halfBlack is 0x00 then 0xFF.
        byte[] rows = {0x00, (byte) 0xFF, 0x00, (byte) 0xFF};
        // Waits for the four row bytes and the two bytes that follow them.
        await(() -> printer.received().length >= plain.length + 6);
        byte[] got = printer.received();
        assertArrayEquals(plain, Arrays.copyOf(got, plain.length));
        assertArrayEquals(rows, Arrays.copyOfRange(got, plain.length, plain.length + 4));

        // Only the bytes after this mark belong to the compressed command.
        int before = got.length;
        tspl.bitmapCompression(0, 0, 0, 100, halfBlack(), net.posprinter.model.AlgorithmType.Threshold);
        await(() -> printer.text().endsWith("\r\n") && printer.received().length > before + 20);
        String text = printer.text().substring(before);
        // The compressed form puts the byte count of the deflated data just before that data.
        Matcher m = Pattern.compile("BITMAP 0,0,2,2,0,(\\d+),").matcher(text);
        assertTrue(m.lookingAt());
        byte[] all = printer.received();
        int start = before + m.end();
        // A default Inflater expects the zlib wrapper, so the data must be zlib deflate, and it
        // must inflate to the same four row bytes.
        Inflater inflater = new Inflater();
        inflater.setInput(Arrays.copyOfRange(all, start, start + Integer.parseInt(m.group(1))));
        byte[] out = new byte[16];
        assertEquals(4, inflater.inflate(out));
        assertArrayEquals(rows, Arrays.copyOf(out, 4));
        printer.close();
    }

    /**
     * Waits until the callback has stored a value; a callback that never runs fails after ten
     * seconds.
     */
    private static <T> T result(AtomicReference<T> ref) {
        await(() -> ref.get() != null);
        return ref.get();
    }

    /**
     * Answers a request holding OUT "XPn" with XPn, then the value, then n again; for example OUT
     * "XP17" with V1.02 gives XP17V1.0217. A request without that tag gets no reply.
     */
    private static String xpReply(String request, String value) {
        Matcher m = Pattern.compile("OUT \"XP(\\d+)\"").matcher(request);
        return m.find() ? "XP" + m.group(1) + value + m.group(1) : null;
    }

    @Test
    public void queriesParseThePrintersAnswers() throws Exception {
        // Each query is recognised by a word in its request; any SET RESPONSE carrying an id gets
        // {2,0,id} back with that same id.
        TSPLPrinter tspl = open(s -> {
            if (s.contains("MILAGE")) return "MILAGE = 1234\r\n";
            if (s.contains("SENSOR TYPE")) return "SENSOR TYPE = BLINE\r\n";
            if (s.contains("\"VERSION\"")) return xpReply(s, "V1.02");
            if (s.contains("\"SERIAL\"")) return xpReply(s, "SN0042");
            Matcher m = Pattern.compile("SET RESPONSE \"(\\d+)\"").matcher(s);
            return m.find() ? "{2,0," + m.group(1) + "}" : null;
        });
        AtomicReference<Integer> mileage = new AtomicReference<>();
        tspl.getMileage(mileage::set);
        assertEquals(1234, (int) result(mileage));
        AtomicReference<Integer> paper = new AtomicReference<>();
        tspl.getPaperType(paper::set);
        // The BLINE sensor answer is expected to map to 2.
        assertEquals(2, (int) result(paper));
        AtomicReference<String> firmware = new AtomicReference<>();
        tspl.getFirmwareVersion(firmware::set);
        assertEquals("V1.02", result(firmware));
        AtomicReference<String> serial = new AtomicReference<>();
        tspl.getSerialNumber(serial::set);
        assertEquals("SN0042", result(serial));
        AtomicReference<Integer> listened = new AtomicReference<>();
        tspl.listenPrinterResult(0, 3000, listened::set);
        // Both response waits take 2 from the {2,0,id} answer that carries their own id.
        assertEquals(2, (int) result(listened));
        AtomicReference<Integer> printed = new AtomicReference<>();
        tspl.printWithResponse(2, 3000, printed::set);
        assertEquals(2, (int) result(printed));
        // printWithResponse sends the print and then switches responses off again.
        await(() -> printer.text().contains("PRINT 2\r\nSET RESPONSE OFF\r\n"));

        AtomicReference<Integer> status = new AtomicReference<>();
        // the status probe itself is empty, so the printer answers unasked, once the query is reading
        tspl.printerStatus(5000, status::set);
        // Gives the status query time to start reading before the two bytes arrive.
        Thread.sleep(1500);
        printer.write(new byte[]{0x00, 0x20});
        assertEquals(0x20, (int) result(status));
        // on a connection opened with connectSync the model is read on this thread
        printer.write("TSC-247".getBytes(StandardCharsets.US_ASCII));
        // Lets the model text arrive and sit unread before the query is made.
        Thread.sleep(300);
        AtomicReference<String> model = new AtomicReference<>();
        tspl.getPrinterModel(model::set);
        assertEquals("TSC-247", result(model));
        printer.close();
    }

    @Test
    public void silentBadOrClosedPrintersGiveErrorCodes() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The first mileage request gets ERR and every later one gets 12.5; other requests get
        // nothing.
        TSPLPrinter tspl = open(s -> !s.contains("MILAGE") ? null : asked.getAndIncrement() == 0 ? "ERR\r\n" : "MILAGE = 12.5\r\n");
        AtomicReference<Integer> mileage = new AtomicReference<>();
        tspl.getMileage(mileage::set);
        assertEquals(-5, (int) result(mileage));
        // a reading that is no whole number is no answer either
        mileage.set(null);
        tspl.getMileage(mileage::set);
        assertEquals(-5, (int) result(mileage));
        AtomicReference<Integer> paper = new AtomicReference<>();
        tspl.getPaperType(paper::set);
        // With no answer, paper type and the print-result wait both report -2, the latter after
        // its 500 ms limit.
        assertEquals(-2, (int) result(paper));
        AtomicReference<Integer> listened = new AtomicReference<>();
        tspl.listenPrinterResult(0, 500, listened::set);
        assertEquals(-2, (int) result(listened));
        AtomicReference<String> firmware = new AtomicReference<>();
        // Once the connection is closed, the firmware version comes back as an empty string and
        // the status as -1.
        conn.closeSync();
        tspl.getFirmwareVersion(firmware::set);
        assertEquals("", result(firmware));
        AtomicReference<Integer> status = new AtomicReference<>();
        tspl.printerStatus(500, status::set);
        assertEquals(-1, (int) result(status));
        printer.close();
    }

    @Test
    public void awaitSendCompletionClosesOnceThePrinterAnswers() throws Exception {
        TSPLPrinter tspl = open(s -> null);
        // The call returns at once, and the connection stays open while the printer is silent.
        tspl.awaitSendCompletionAndDisconnect();
        Thread.sleep(1500);
        assertTrue(conn.isConnect());
        // One byte from the printer is enough to make the connection close itself.
        printer.write(new byte[]{0x00});
        await(() -> printer.closedByPeer);
    }

    @Test
    public void waitSendResultSyncTakesTheAnswer() throws Exception {
        TSPLPrinter tspl = open(s -> null);
        // The answer is sent and left unread before the wait starts.
        printer.write("DONE".getBytes());
        Thread.sleep(200);
        long start = System.currentTimeMillis();
        // With an answer already waiting, the call returns before its 600 ms limit.
        tspl.waitSendResultSync(600);
        assertTrue(System.currentTimeMillis() - start < 600);
        // The wait consumed the answer; a later read on the still-open connection gives an empty
        // array rather than null.
        assertEquals(0, conn.readSync(300).length);
        printer.close();
    }
}
