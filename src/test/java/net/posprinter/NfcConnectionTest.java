/*
 * Sends 300 bytes over an NFC connection and checks the recorded packets. The first is a full
 * packet headed 0xBB with length byte 0xF2 = 242. The last is headed 0xAA and carries the
 * remaining 300 - 242 = 58 bytes from index 2, with 0xFF right after them at index 60.
 */
package net.posprinter;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.posprinter.port.NfcConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** C1: NfcConnection packs data into 245-byte packets. */
@RunWith(RobolectricTestRunner.class)
public class NfcConnectionTest {
    @Test
    public void longDataSpansPacketsMarkedAsContinued() {
        POSConnect.init(RuntimeEnvironment.getApplication());
        IDeviceConnection conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_NFC);
        conn.clearTransaction();
        conn.sendData(new byte[300]);
        List<?> packets = NfcConnection.getPackets();
        assertEquals(2, packets.size());
        byte[] first = (byte[]) packets.get(0);
        byte[] second = (byte[]) packets.get(1);
        assertEquals((byte) 0xBB, first[0]);
        assertEquals((byte) 0xF2, first[1]);
        assertEquals((byte) 0xAA, second[0]);
        assertEquals(58, second[1]);
        assertEquals((byte) 0xFF, second[60]);
    }
}
