/*
 * Exercises printer discovery and UDP network setup. Before each test, a loopback UDP socket bound
 * to port 9000 records every datagram it receives and answers each one with a fixed 66-byte reply.
 * The tests check what the network search hands on from that reply, the exact bytes udpNetConfig
 * sends, and that a BLE scan reports a device once and deregisters its callbacks when stopped. The
 * socket and its receiver thread live from init to stop, so each test gets a fresh pair.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.posprinter.Printers.await;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.posprinter.esc.PosUdpNet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C2: network search against a stand-in printer on UDP port 9000, BLE search, network config. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Bound in init and closed in stop. Closing it is what ends the receiver thread, because
     * receive then throws and isClosed turns true.
     */
    private DatagramSocket printer;
    /**
     * Copies of every datagram received, in arrival order. The receiver thread writes to it, so
     * the tests read it under the same lock.
     */
    private final List<byte[]> packets = new ArrayList<>();

    @Before
    public void init() throws Exception {
        POSConnect.init(RuntimeEnvironment.getApplication());
        // Created unbound so that address reuse can be set before bind; otherwise a port 9000 left
        // over from the previous test could make bind fail.
        printer = new DatagramSocket(null);
        printer.setReuseAddress(true);
        printer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 9000));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[1024];
            while (!printer.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    printer.receive(p);
                    synchronized (packets) {
                        // The buffer is reused for every receive, so only the first getLength
                        // bytes are copied out.
                        packets.add(Arrays.copyOf(p.getData(), p.getLength()));
                    }
                    byte[] reply = new byte[66];
                    System.arraycopy(new byte[]{0x00, 0x11, 0x22, 0x33, 0x44, 0x55}, 0, reply, 11, 6);
                    System.arraycopy(new byte[]{(byte) 192, (byte) 168, 1, 87}, 0, reply, 19, 4);
                    // Answers to the sender's own address and port, so the reply goes back to
                    // whichever socket sent the probe.
                    printer.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread, so a thread still blocked in receive cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stop() {
        printer.close();
    }

    @Test
    public void netSearchHandsOnTheAnsweringPrintersAddress() throws Exception {
        List<String> found = new ArrayList<>();
        // The search is expected to reach port 9000 on loopback and hand on the IP found at offset
        // 19 of the reply.
        POSConnect.findPrinters("NET,", found::add);
        await(() -> !found.isEmpty());
        assertEquals(List.of("192.168.1.87"), found);
    }

    @Test
    public void udpNetConfigSendsTheConfiguration() {
        byte[] ip = {(byte) 192, (byte) 168, 1, 90};
        byte[] gw = {(byte) 192, (byte) 168, 1, 1};
        byte[] mask = {(byte) 255, (byte) 255, (byte) 255, 0};
        byte[] mac = {0, 0x11, 0x22, 0x33, 0x44, 0x55};
        // The expected packet is the four arrays in argument order (ip, gateway, mask, mac),
        // followed by three fixed bytes, and it must be the first datagram received.
        new PosUdpNet().udpNetConfig(ip, gw, mask, mac, true);
        await(() -> { synchronized (packets) { return !packets.isEmpty(); } });
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (byte[] part : new byte[][]{ip, gw, mask, mac, {(byte) 0x8C, 0x23, 1}}) {
            expected.write(part, 0, part.length);
        }
        assertArrayEquals(expected.toByteArray(), packets.get(0));
    }

    @Test
    public void bleSearchHandsOnEachDeviceOnceUntilStopped() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A scan result for one fixed device address with RSSI -50; the same object is delivered
        // twice below.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"), null, -50, 0);
        List<String> found = new ArrayList<>();
        POSConnect.findPrinters("BLE,", found::add);
        // Every callback the scan registered gets the result twice. The assertion right after runs
        // without await, so the address is expected to be handed on during onScanResult, with the
        // second delivery dropped as a duplicate.
        for (android.bluetooth.le.ScanCallback cb : shadowOf(scanner).getScanCallbacks()) {
            cb.onScanResult(0, result);
            cb.onScanResult(0, result);
        }
        assertEquals(List.of("AA:BB:CC:DD:EE:FF"), found);
        POSConnect.endFindBle();
        // Stopping the scan must remove every callback it registered with the shadow scanner.
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());
    }
}
