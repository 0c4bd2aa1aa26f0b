/*
 * Drives an Ethernet connection against a one-client loopback TCP server from Printers. It covers
 * the full asynchronous life of a connection (connect, send, synchronous and callback reads, a
 * read loop, transaction buffering, close), the synchronous connect and close, a read loop cut off
 * by close, and failure reporting. Status codes reach the events list through the connect
 * listener: 0 is taken as connected, -1 as a failed connect and 3 as sending without a connection.
 * Every wait goes through Printers.await, which also idles the main looper so that callbacks
 * posted there are delivered.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.posprinter.Printers.await;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.posprinter.port.EthernetConnection;
import net.posprinter.result.PortResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C1 over TCP: EthernetConnection against a stand-in printer on loopback. */
@RunWith(RobolectricTestRunner.class)
public class EthernetConnectionTest {
    /**
     * Status codes in the order the listener received them. JUnit builds a new test instance per
     * test, so the list starts empty each time.
     */
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void init() {
        POSConnect.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void connectSendReadAndClose() throws Exception {
        // The printer answers exactly the chunk ASK with ANSWER; any other chunk gets no reply.
        try (Printers.TcpPrinter printer = new Printers.TcpPrinter(s -> s.equals("ASK") ? "ANSWER" : null)) {
            IDeviceConnection conn = POSConnect.connect("NET," + printer.info(), (code, info, msg) -> events.add(code));
            await(() -> events.contains(0));
            assertTrue(conn.isConnect());
            // 3 is the connect type reported for Ethernet; the USB connection in UsbPortTest
            // reports 1.
            assertEquals(3, conn.getConnectType());

            conn.sendData("AB".getBytes());
            // The list form sends its arrays back to back, so the printer sees one contiguous
            // ABCD.
            conn.sendData(Arrays.asList("C".getBytes(), "D".getBytes()));
            await(() -> printer.text().equals("ABCD"));

            // sendSync returns the number of bytes written, 3 for ASK, and the reply is then read
            // synchronously within a 3000 ms limit.
            assertEquals(3, conn.sendSync("ASK".getBytes()));
            assertArrayEquals("ANSWER".getBytes(), conn.readSync(3000));

            AtomicReference<byte[]> read = new AtomicReference<>();
            // A one-shot read. The callback is registered before the printer writes, so the read
            // must wait for data rather than return at once.
            conn.readData(read::set);
            printer.write("R1".getBytes());
            await(() -> read.get() != null);
            assertArrayEquals("R1".getBytes(), read.get());

            List<String> loop = new ArrayList<>();
            conn.startReadLoop(d -> loop.add(new String(d)));
            printer.write("L1".getBytes());
            await(() -> loop.contains("L1"));
            conn.stopReadLoop();

            // With a transaction open, sendData only collects. After 200 ms nothing of T1 has
            // reached the printer; transactionPrint then sends T1T2 in order and returns true.
            conn.setTransaction(true);
            conn.sendData("T1".getBytes());
            conn.sendData("T2".getBytes());
            Thread.sleep(200);
            assertFalse(printer.text().contains("T1"));
            assertTrue(conn.transactionPrint());
            await(() -> printer.text().endsWith("T1T2"));
            conn.clearTransaction();
            // After clearTransaction, transactionPrint returns false.
            assertFalse(conn.transactionPrint());

            conn.close();
            // The printer's read sees end of stream only when the connection shuts its side, and
            // that is what sets closedByPeer.
            await(() -> printer.closedByPeer);
            assertFalse(conn.isConnect());
        }
    }

    @Test
    public void connectSyncWritesAtOnceAndSendsInChunks() throws Exception {
        try (Printers.TcpPrinter printer = new Printers.TcpPrinter(s -> null)) {
            IDeviceConnection conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
            // connectSync reports code 0 before it returns, so the event list is checked without
            // waiting.
            assertTrue(conn.connectSync(printer.info(), (code, info, msg) -> events.add(code)));
            assertEquals(Arrays.asList(0), events);
            // 1300 bytes whose values cycle through 0 to 255, so a lost, doubled or reordered
            // chunk changes the content and not only the length.
            byte[] big = new byte[1300];
            for (int i = 0; i < big.length; i++) big[i] = (byte) i;
            conn.sendData(big);
            await(() -> printer.received().length == 1300);
            assertArrayEquals(big, printer.received());
            conn.closeSync();
            // After closeSync, sendSync reports -1 and readSync gives null.
            assertEquals(-1, conn.sendSync("x".getBytes()));
            assertNull(conn.readSync(500));
        }
    }

    @Test
    public void aReadLoopCutOffByCloseLetsReadsRunAgain() throws Exception {
        try (Printers.TcpPrinter printer = new Printers.TcpPrinter(s -> null)) {
            // reading opens once the loop has entered readChunk, and closed holds that read until
            // closeSync has run, so the close always happens mid-read.
            CountDownLatch reading = new CountDownLatch(1);
            CountDownLatch closed = new CountDownLatch(1);
            EthernetConnection conn = new EthernetConnection() {
                @Override
                public PortResult readChunk() {
                    reading.countDown();
                    try {
                        closed.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    // Resumes the real read on a connection that is already closed.
                    return super.readChunk();
                }
            };
            conn.connect(printer.info(), (code, info, msg) -> events.add(code));
            await(() -> events.contains(0));
            conn.startReadLoop(d -> { });
            reading.await();
            // closed while the loop is inside a read
            conn.closeSync();
            closed.countDown();
            // readSync is taken to throw IllegalArgumentException while a read loop still runs.
            // Once the cut-off loop has ended, readSync must return null on the closed connection.
            await(() -> {
                try {
                    return conn.readSync(100) == null;
                } catch (IllegalArgumentException stillLooping) {
                    return false;
                }
            });
        }
    }

    @Test
    public void failedConnectAndClosedPortAreReported() throws Exception {
        int freePort;
        // Opening a server on port 0 and closing it at once yields a port that is very likely
        // free, so the connect below is refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        List<String> messages = new ArrayList<>();
        IDeviceConnection conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        // The listener records both codes and messages; a refused connect is expected to report
        // -1.
        conn.connect("127.0.0.1," + freePort, (code, info, msg) -> { events.add(code); messages.add(msg); });
        await(() -> events.contains(-1));
        // sending on the closed port reports status 3
        conn.sendData("x".getBytes());
        await(() -> events.contains(3));
        assertTrue(messages.contains("Please connect the device first"));
        // The .invalid domain never resolves, and a null listener must be accepted.
        assertFalse(conn.connectSync("no.such.host.invalid,9100", null));
        // After exit, createDevice is expected to throw NullPointerException.
        POSConnect.exit();
        org.junit.Assert.assertThrows(NullPointerException.class, () -> POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET));
    }
}
