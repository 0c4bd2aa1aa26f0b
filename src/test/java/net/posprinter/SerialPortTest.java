/*
 * Uses a plain temporary file as the serial device, so reads return its content and writes go into
 * it. Also checks connect info that must fail, and that each listed serial port is an existing
 * file under /dev.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C1 over a serial device file, and C2's serial port list. */
@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void init() {
        POSConnect.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readsAndWritesTheDeviceFile() throws Exception {
        File device = tmp.newFile("ttyS9");
        // Preloaded so the first synchronous read has data to return.
        Files.write(device.toPath(), "READY".getBytes());
        List<Integer> events = new ArrayList<>();
        IDeviceConnection conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_SERIAL);
        // The info is the device path followed by a comma and a baud rate.
        assertTrue(conn.connectSync(device.getPath() + ",9600", (code, info, msg) -> events.add(code)));
        assertEquals(List.of(0), events);
        assertArrayEquals("READY".getBytes(), conn.readSync(1000));
        assertEquals(5, conn.sendSync("PRINT".getBytes()));
        conn.closeSync();
        // The write lands after the five bytes already read, so the file holds both in order.
        assertArrayEquals("READYPRINT".getBytes(), Files.readAllBytes(device.toPath()));
    }

    @Test
    public void badInfoOrMissingDeviceFails() {
        IDeviceConnection conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_SERIAL);
        assertFalse(conn.connectSync(tmp.getRoot().getPath() + "/missing,9600", null));
        // Info without a baud rate fails.
        assertFalse(conn.connectSync("/dev/ttyS0", null));
    }

    @Test
    public void serialPortsAreDeviceFilesOfSerialDrivers() {
        // An empty list passes trivially; each entry must be a /dev path that exists on this
        // machine.
        for (String port : POSConnect.getSerialPort()) {
            assertTrue(port, port.startsWith("/dev/") && new File(port).exists());
        }
    }
}
