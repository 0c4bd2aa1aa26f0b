/*
 * Runs a minimal HTTP/1.1 server on an ephemeral loopback port. One daemon thread accepts
 * connections and starts a thread per connection. Each connection thread reads the request line,
 * skips the headers and records the request. It then answers from files with a Content-Length and
 * Connection: close. Tests change files, requests and heldPath while these threads run, so files
 * and requests are concurrent collections and heldPath is volatile. close releases held GETs and
 * then closes the listening socket, which ends the accept loop.
 */
package com.mellerex.xbc;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A small HTTP server on loopback: GET and HEAD of the files put into it, 404 otherwise. */
public class WebServer implements AutoCloseable {
    /**
     * Port 0 takes any free port, with a backlog of 50, bound only to the loopback address.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "GET /path" and "HEAD /path" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, GET of this path waits for the latch before answering. */
    public volatile String heldPath;
    /**
     * The latch counts down once and then stays open, so a held path can be released only once per
     * server.
     */
    public final CountDownLatch release = new CountDownLatch(1);

    public WebServer() throws IOException {
        Thread t = new Thread(() -> {
            // After close, accept throws, the exception is ignored, and the loop sees the closed
            // socket and stops.
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    // Each connection gets its own thread, so a held GET does not block other
                    // requests.
                    new Thread(() -> answer(s)).start();
                } catch (IOException ignored) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getLocalPort() + path;
    }

    public WebServer put(String path, String body) {
        files.put(path, body.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    private void answer(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            // For a request line such as "GET /a.jpg HTTP/1.1", the method is element 0 and the
            // path is element 1. The path is used verbatim, query included, as the key into files.
            String[] line = in.readLine().split(" ");
            // Reading stops at the blank line that ends the headers. If the stream ends first,
            // readLine returns null and the exception is caught below, which closes the socket
            // without an answer.
            while (!in.readLine().isEmpty()) {
                // headers are not needed
            }
            // The request is recorded before any hold or lookup, so tests see even 404s and held
            // requests.
            requests.add(line[0] + " " + line[1]);
            if (line[1].equals(heldPath) && line[0].equals("GET")) {
                // Only GET is held; HEAD of the same path answers at once.
                release.await();
            }
            byte[] body = files.get(line[1]);
            OutputStream out = socket.getOutputStream();
            String status = body == null ? "404 Not Found" : "200 OK";
            byte[] data = body == null ? new byte[0] : body;
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // HEAD gets the same status and Content-Length as GET, but no body.
            if (!line[0].equals("HEAD")) {
                out.write(data);
            }
            out.flush();
        } catch (Exception ignored) {
        }
    }

    /** Serves a PNG of one colour. */
    public WebServer putImage(String path, int width, int height, int color) {
        // This uses Android's Bitmap, so it needs Robolectric, and real PNG bytes need native
        // graphics mode.
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        files.put(path, png.toByteArray());
        return this;
    }

    /** A zip of name/text pairs. */
    public static byte[] zip(String... nameAndText) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before the bytes are taken, so the zip's central directory is
        // written.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments are taken as name, text pairs. An odd count throws on the last name.
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Override
    public void close() throws IOException {
        // Held connection threads are released first, so they answer instead of waiting forever.
        release.countDown();
        server.close();
    }
}
