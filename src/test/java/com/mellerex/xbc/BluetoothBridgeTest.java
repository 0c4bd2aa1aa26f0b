/*
 * Exercises the page's Bluetooth commands end to end under Robolectric. Each test sends a command
 * through Page, then either reads the bytes the app wrote to a shadow BluetoothSocket or checks
 * the JSON reply's status and data. The helpers reach the bridge's print managers by reflection to
 * find each category's socket, poll the socket sink until a marker appears, and build small
 * half-black PNGs. Status 0 means success; the rejected cases expect 3 or 4.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * B6-B10: Bluetooth printing sent as the page sends it; the printers are Robolectric's Bluetooth
 * devices, whose sockets give back what was written. Native graphics, so images keep their pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BluetoothBridgeTest {
    /**
     * One fixed MAC per printer category, so each connection gets its own shadow device and
     * socket.
     */
    private static final String RECEIPT = "00:11:22:33:44:01";
    private static final String LABEL = "00:11:22:33:44:02";
    private static final String NEEDLE = "00:11:22:33:44:03";
    /**
     * The runtime permissions a test grants when it wants the scan or the connect to go ahead.
     */
    private static final String[] BT_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void start() {
        // The adapter is enabled before Page starts the activity; one test turns it off again to
        // see connects refused.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        page = new Page();
    }

    /**
     * Follows activity.webViewManager.bridge to the named field, so renaming any of these fields
     * breaks the tests at run time, not at compile time.
     */
    private Object bridgeField(String name) {
        Object manager = ReflectionHelpers.getField(page.activity, "webViewManager");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(manager, "bridge"), name);
    }

    /** The socket a print manager holds, directly or through its posprinter connection. */
    private BluetoothSocket socket(String managerField) {
        Object manager = bridgeField(managerField);
        // The jolimarkPrintManager field holds the socket itself; the other managers hold it in
        // their curConnect connection.
        Object holder = managerField.equals("jolimarkPrintManager") ? manager : ReflectionHelpers.getField(manager, "curConnect");
        return ReflectionHelpers.getField(holder, "socket");
    }

    /** Reads what the app wrote to the socket until it holds the marker. */
    private static byte[] written(BluetoothSocket socket, byte[] marker) throws Exception {
        // The shadow socket's sink is an InputStream of every byte the app wrote.
        InputStream in = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 10000;
        // Polls in 10 ms steps for up to 10 s, reading only what available() reports, so a read
        // never blocks past the deadline. The result holds everything read so far, including any
        // bytes after the marker that came in the same read.
        while (indexOf(got.toByteArray(), marker) < 0) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            int n = in.available();
            if (n > 0) {
                byte[] buf = new byte[n];
                got.write(buf, 0, in.read(buf));
            } else {
                Thread.sleep(10);
            }
        }
        return got.toByteArray();
    }

    /**
     * Tries each start offset with a copied window and returns -1 when part is absent or longer
     * than data; an empty part matches at 0.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) return i;
        }
        return -1;
    }

    private JSONObject connect(String category, String key, String mac) throws Exception {
        // Sends btConnect with the MAC under the given key, mac or uuid, and returns the reply.
        return page.reply(page.send("btConnect", new JSONObject().put("category", category).put(key, mac)));
    }

    /**
     * Left half black, right half white: a 16-wide image gives, for each row, one byte with all
     * eight bits set and one with none (0xFF 0x00). NO_WRAP keeps the Base64 on one line so it can
     * go straight into JSON.
     */
    private static String png(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                bmp.setPixel(x, y, x < width / 2 ? Color.BLACK : Color.WHITE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void scanAsksForPermissionThenReportsTheFoundDevices() throws Exception {
        // The first scan is denied, and the reply to that id carries status 4.
        String denied = page.send("btScan");
        ShadowActivity.PermissionsRequest ask = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(2001, ask.requestCode);
        // Only the first permission is answered as denied; the other two are 0, granted.
        page.answerPermissions(2001, ask.requestedPermissions, PackageManager.PERMISSION_DENIED, 0, 0);
        assertEquals(4, page.reply(denied).getInt("status"));

        String id = page.send("btScan");
        // For the second scan, granting in both the shadow app and the answer lets discovery
        // start.
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        page.answerPermissions(2001, BT_PERMISSIONS, 0, 0, 0);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RECEIPT);
        shadowOf(printer).setName("XP-58");
        // The same device is broadcast twice, yet the reply lists it once, so the scan drops
        // repeats by MAC.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, printer).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -61));
        }
        // The reply is read only after the discovery-finished broadcast.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        JSONArray devices = page.reply(id).getJSONObject("data").getJSONArray("devices");
        assertEquals(1, devices.length());
        assertEquals("XP-58", devices.getJSONObject(0).getString("name"));
        assertEquals(RECEIPT, devices.getJSONObject(0).getString("mac"));
        // RSSI goes in as a short extra and comes back as an int.
        assertEquals(-61, devices.getJSONObject(0).getInt("rssi"));
    }

    @Test
    public void connectStatusAndDisconnectPerCategory() throws Exception {
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        // The label printer is connected under the uuid key but reported under mac, and the
        // jolimark category is reported as needle.
        assertEquals("receipt", connect("receipt", "mac", RECEIPT).getJSONObject("data").getString("category"));
        assertEquals("label", connect("label", "uuid", LABEL).getJSONObject("data").getString("category"));
        assertEquals("needle", connect("jolimark", "mac", NEEDLE).getJSONObject("data").getString("category"));
        JSONObject status = page.reply(page.send("btStatus")).getJSONObject("data");
        assertEquals(RECEIPT, status.getJSONObject("receipt").getString("mac"));
        assertEquals(LABEL, status.getJSONObject("label").getString("mac"));
        assertTrue(status.getJSONObject("needle").getBoolean("connected"));
        // btStatus's top-level mac is the receipt printer's.
        assertEquals(RECEIPT, status.getString("mac"));

        // Disconnecting label leaves receipt connected.
        page.reply(page.send("btDisconnect", new JSONObject().put("category", "label")));
        status = page.reply(page.send("btStatus")).getJSONObject("data");
        assertFalse(status.getJSONObject("label").getBoolean("connected"));
        assertTrue(status.getJSONObject("receipt").getBoolean("connected"));
        // A btDisconnect with no category drops both receipt and needle.
        page.reply(page.send("btDisconnect"));
        status = page.reply(page.send("btStatus")).getJSONObject("data");
        assertFalse(status.getBoolean("connected") || status.getJSONObject("needle").getBoolean("connected"));

        // A connect without a MAC gives status 3; with the adapter off, both receipt and needle
        // connects give 4.
        assertEquals(3, page.reply(page.send("btConnect", new JSONObject().put("category", "receipt"))).getInt("status"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(4, connect("receipt", "mac", RECEIPT).getInt("status"));
        assertEquals(4, connect("needle", "mac", NEEDLE).getInt("status"));
    }

    @Test
    public void receiptPrintsTheImageAsARasterAndTheTestPage() throws Exception {
        // Printing before any connection gives status 4.
        assertEquals(4, page.reply(page.send("btPrint", new JSONObject().put("image", png(16, 2)))).getInt("status"));
        connect("receipt", "mac", RECEIPT);
        // This time the image carries a data-URL prefix, which must be stripped before decoding.
        String id = page.send("btPrint", new JSONObject().put("image", "data:image/png;base64," + png(16, 2)));
        // GS v 0 raster in mode 0, 2 bytes wide and 2 rows high (low byte first), then the two
        // 0xFF 0x00 rows of the 16x2 half-black PNG.
        byte[] raster = {0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0, (byte) 0xFF, 0x00, (byte) 0xFF, 0x00};
        byte[] got = written(socket("btPrintManager"), raster);
        // ESC @ precedes the raster at the very start of the stream.
        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(got, 2));
        assertEquals(0, page.reply(id).getInt("status"));

        String test = page.send("btTestPrint", new JSONObject().put("category", "receipt"));
        // The test page's text is matched as GBK bytes, the encoding the app sends for receipts.
        written(socket("btPrintManager"), "蓝牙连接成功".getBytes(Charset.forName("GBK")));
        assertEquals(0, page.reply(test).getInt("status"));
    }

    @Test
    public void labelsArePrintedAsTsplInOrder() throws Exception {
        connect("label", "mac", LABEL);
        // Two labels: the first has an explicit position and width scale 2; the second has a blank
        // row and then a row with h 0.
        JSONObject body = new JSONObject()
                .put("config", new JSONObject().put("widthMm", 50).put("heightMm", 25).put("density", 8))
                .put("labels", new JSONArray()
                        .put(new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("text", "苹果").put("x", 20).put("y", 30).put("w", 2))))
                        .put(new JSONObject().put("rows", new JSONArray().put(new JSONObject().put("text", " ")).put(new JSONObject().put("text", "梨").put("h", 0)))));
        String id = page.send("btLabelPrint", body);
        // The marker is the end of the second label, so text holds both labels.
        String text = new String(written(socket("labelPrintManager"), "梨\"\r\nPRINT 1\r\n".getBytes("GBK")), "GBK");
        // This header is repeated before each label: the size comes from widthMm and heightMm and
        // the density from config, while the other lines are fixed; CODEPAGE 936 matches the GBK
        // text.
        String label = "SIZE 50.0,25.0\r\nGAP 2.0,0.0\r\nSPEED 2.0\r\nDENSITY 8\r\nREFERENCE 0,0\r\nDIRECTION 0,0\r\nCODEPAGE 936\r\n\r\n";
        // The first TEXT keeps x 20, y 30 and x-scale 2. In the second label the blank row
        // produces no TEXT, and the next row lands at 8,0 with scales 1,1, so h 0 becomes 1.
        assertTrue(text, text.startsWith(label + "TEXT 20,30,\"TSS24.BF2\",0,2,1,\"苹果\"\r\nPRINT 1\r\n" + label
                + "TEXT 8,0,\"TSS24.BF2\",0,1,1,\"梨"));
        assertEquals(0, page.reply(id).getInt("status"));

        // An empty labels array is refused with status 4 and an error text, and a btLabelTestPrint
        // with no body gives 3.
        JSONObject empty = page.reply(page.send("btLabelPrint", new JSONObject().put("labels", new JSONArray())));
        assertEquals(4, empty.getInt("status"));
        assertEquals("标签内容为空", empty.getString("error"));
        assertEquals(3, page.reply(page.send("btLabelTestPrint")).getInt("status"));
    }

    @Test
    public void jolimarkFramesAreSentOverSpp() throws Exception {
        shadowOf(app).grantPermissions(BT_PERMISSIONS);
        connect("needle", "mac", NEEDLE);
        // With copies 2, the frame from JolimarkFrame.buildHtmlFrame must be sent twice, back to
        // back, with nothing in between.
        String html = "<p>" + "映美".repeat(400) + "</p>";
        String id = page.send("btPrintJolimarkHtml", new JSONObject().put("html", html).put("copies", 2));
        byte[] frame = JolimarkFrame.buildHtmlFrame(html);
        byte[] twice = new byte[frame.length * 2];
        System.arraycopy(frame, 0, twice, 0, frame.length);
        System.arraycopy(frame, 0, twice, frame.length, frame.length);
        assertArrayEquals(twice, written(socket("jolimarkPrintManager"), twice));
        assertEquals(0, page.reply(id).getInt("status"));

        byte[] png = Base64.decode(png(4, 4), Base64.DEFAULT);
        // The MAC is given in lower case and still matches the connected needle printer.
        id = page.send("btPrintJolimarkImage", new JSONObject().put("mac", NEEDLE.toLowerCase())
                .put("image", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP)));
        byte[] expected = new byte[0];
        // The PNG frame is followed by a fixed six-byte trailer.
        for (byte[] part : new byte[][]{JolimarkFrame.buildPngFrame(png), {0x01, 0x50, 0, 0, 1, 0x0C}}) {
            expected = net.posprinter.util.ByteUtils.concat(expected, part);
        }
        assertArrayEquals(expected, written(socket("jolimarkPrintManager"), expected));
        assertEquals(0, page.reply(id).getInt("status"));

        // Naming a MAC other than the connected needle printer gives 4, and an image that is not
        // Base64 gives 3.
        assertEquals(4, page.reply(page.send("btPrintJolimarkHtml", new JSONObject().put("mac", RECEIPT).put("html", "<p/>"))).getInt("status"));
        assertEquals(3, page.reply(page.send("btPrintJolimarkImage", new JSONObject().put("image", "!!not base64!!"))).getInt("status"));
        page.send("btTestPrint", new JSONObject().put("category", "needle"));
        // The needle test page is matched as UTF-8 bytes, unlike the GBK receipt test page.
        written(socket("jolimarkPrintManager"), "映美针式测试".getBytes(StandardCharsets.UTF_8));
    }
}
