/*
 * Test helpers shared by the connection tests. A TcpPrinter's reader thread and the test thread
 * share the received buffer under its own lock. They also meet on the client socket, which write
 * waits for. closedByPeer tells a test that the connection under test shut its side, as opposed to
 * the printer being closed from the test.
 */
package net.posprinter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Test helpers: waiting while the main looper runs, and a stand-in printer on a loopback TCP port
 * that records what it receives and answers through a rule.
 */
public final class Printers {
    private Printers() {
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // A ten-second deadline; the assertion fails the test with "timed out" instead of letting
        // it hang.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling delivers what has been posted to the main looper, so callbacks running there
            // can change the condition; the 10 ms sleep gives background threads time to move.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A printer on 127.0.0.1 that takes one connection; answer maps each received chunk to a reply or null. */
    public static final class TcpPrinter implements AutoCloseable {
        public final ServerSocket server;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private volatile Socket client;
        public volatile boolean closedByPeer;

        public TcpPrinter(Function<String, String> answer) throws IOException {
            // Port 0 takes any free port, with a backlog of 1 and bound to loopback only; info
            // reports the chosen port.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                // Accepts exactly one client; the try closes it when reading ends.
                try (Socket s = server.accept()) {
                    client = s;
                    InputStream in = s.getInputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    // Each read is one chunk for answer. A request split over two reads, or two
                    // requests arriving in one read, therefore reach answer differently from how
                    // they were sent.
                    while ((n = in.read(buf)) > 0) {
                        synchronized (received) {
                            received.write(buf, 0, n);
                        }
                        // ISO-8859-1 maps each byte to one char, so text and byte counts agree for
                        // any data.
                        String reply = answer.apply(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                        if (reply != null) write(reply.getBytes(StandardCharsets.ISO_8859_1));
                    }
                    // Set only on end of stream. If close() shuts the socket from this side, the
                    // read throws instead and the flag stays false.
                    closedByPeer = true;
                } catch (IOException ignored) {
                }
            });
            t.setDaemon(true);
            t.start();
        }

        public String info() {
            return "127.0.0.1," + server.getLocalPort();
        }

        public void write(byte[] data) throws IOException {
            // Waits for the accepted client. When called from the reader thread to send a reply,
            // client is already set, so await returns at once without touching the looper.
            await(() -> client != null);
            OutputStream out = client.getOutputStream();
            out.write(data);
            out.flush();
        }

        public byte[] received() {
            synchronized (received) {
                return received.toByteArray();
            }
        }

        public String text() {
            return new String(received(), StandardCharsets.ISO_8859_1);
        }

        @Override
        public void close() throws IOException {
            // Closing the server also ends an accept that is still waiting.
            server.close();
            if (client != null) client.close();
        }
    }
}
