/*
 * Drives the printer library's Bluetooth connection against Robolectric's adapter and socket
 * shadows. Each test initialises POSConnect with the application and enables the adapter, then
 * records listener event codes in a list that Printers.await polls. A connect produces event 0. An
 * ACL disconnect broadcast for the printer's device produces events 7 and 4 and leaves the
 * connection closed. connectSync fails for a malformed address and for a disabled adapter, each
 * time adding one event.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.posprinter.Printers.await;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** C1 over Bluetooth SPP with Robolectric's adapter and socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothConnectionTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void init() {
        POSConnect.init(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void connectWritesToTheSocketAndReadsItsAnswer() throws Exception {
        // The BLE prefix and MAC form one address string. The connection made is type 2.
        IDeviceConnection conn = POSConnect.connect("BLE," + MAC, (code, info, msg) -> events.add(code));
        await(() -> events.contains(0));
        assertEquals(2, conn.getConnectType());
        // The socket is read from a private field to reach its shadow streams.
        BluetoothSocket socket = ReflectionHelpers.getField(conn, "socket");
        assertEquals(MAC, socket.getRemoteDevice().getAddress());

        conn.sendData("PRINT".getBytes());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] got = new byte[5];
        int n = 0;
        while (n < 5) n += sink.read(got, n, 5 - n);
        assertArrayEquals("PRINT".getBytes(), got);

        shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());
        // Bytes fed into the socket's input are returned by readSync, which waits up to 2000 ms.
        assertArrayEquals("OK".getBytes(), conn.readSync(2000));
    }

    @Test
    public void aclDisconnectOfThePrinterReportsTheLoss() {
        IDeviceConnection conn = POSConnect.connect("BLE," + MAC, (code, info, msg) -> events.add(code));
        await(() -> events.contains(0));
        Intent drop = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        RuntimeEnvironment.getApplication().sendBroadcast(drop);
        await(() -> events.contains(7) && events.contains(4));
        assertTrue(!conn.isConnect());
    }

    @Test
    public void badAddressOrAdapterOffFails() {
        IDeviceConnection conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);
        assertTrue(!conn.connectSync("not-a-mac", (code, info, msg) -> events.add(code)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertTrue(!conn.connectSync(MAC, (code, info, msg) -> events.add(code)));
        // Each failed connectSync adds exactly one event. The second, from the disabled adapter,
        // is -1; the code from the bad address is not checked.
        assertEquals(2, events.size());
        assertEquals(-1, (int) events.get(1));
    }
}
