/*
 * Checks that the reply models read their fields from fixed byte offsets and reject input that is
 * too short. It also checks that ImageConverter packs a bitmap row into dot bytes, eight pixels to
 * a byte from the most significant bit, with the edge padded. Each test builds its bytes by hand,
 * so the offsets used here are the layout the parsers must keep.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import net.posprinter.model.AlgorithmType;
import net.posprinter.model.MediaInfo;
import net.posprinter.model.RevFwmVersionMo;
import net.posprinter.model.RevStatusMo;
import net.posprinter.model.RevTaskEndMo;
import net.posprinter.model.RevTaskStartMo;
import net.posprinter.model.UdpDevice;
import net.posprinter.util.ImageConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C6: reply models parse their bytes; the dot rows that bitmap commands rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {
    @Test
    public void udpDeviceReadsV4AndV6Replies() throws Exception {
        // The IPv4 reply is 66 bytes: the MAC at 11 to 16, then from 19 the IP, mask and gateway
        // of four bytes each, two port bytes, one DHCP byte, and the model name at 34.
        byte[] v4 = new byte[66];
        System.arraycopy(new byte[]{0x0A, 0x1B, 0x2C, 0x3D, 0x4E, 0x5F}, 0, v4, 11, 6);
        v4[17] = 0x42;
        // The port bytes 0x8D, 0x23 are read low byte first, giving 0x23 * 256 + 0x8D = 9101; the
        // 1 after them makes isDhcp true.
        System.arraycopy(new byte[]{10, 0, 0, 7, (byte) 255, (byte) 255, 0, 0, 10, 0, 0, 1, (byte) 0x8D, 0x23, 1}, 0, v4, 19, 15);
        System.arraycopy("XP-80".getBytes(), 0, v4, 34, 5);
        UdpDevice d = new UdpDevice(v4, false);
        // The MAC comes out as lower-case hex pairs joined by colons.
        assertEquals("0a:1b:2c:3d:4e:5f", d.getMacStr());
        assertEquals("10.0.0.7", d.getIpStr());
        assertEquals("255.255.0.0", d.getMaskStr());
        assertEquals("10.0.0.1", d.getGatewayStr());
        assertEquals(9101, d.getPort());
        assertTrue(d.isDhcp());
        assertEquals("XP-80", d.getModelName());

        // In the 60-byte IPv6 reply the address fills bytes 25 to 40. FE 80 ... 01 prints in the
        // uncompressed form, with each group written without leading zeros.
        byte[] v6 = new byte[60];
        v6[25] = (byte) 0xFE;
        v6[26] = (byte) 0x80;
        v6[40] = 1;
        assertEquals("fe80:0:0:0:0:0:0:1", new UdpDevice(v6, true).getIpStr());
    }

    @Test
    public void statusFlagsFollowTheirBits() {
        RevStatusMo ready = new RevStatusMo();
        ready.parseMsg(new byte[]{0x16, 0, 0, 0});
        assertTrue(ready.isNormal);
        assertFalse(ready.isCashBoxOpen);
        RevStatusMo faults = new RevStatusMo();
        faults.parseMsg(new byte[]{0x20, 0x48, 0x0C, 0});
        assertFalse(faults.isNormal);
        assertTrue(faults.isCoverOpen && faults.isCutterError && faults.isHeadOverheart && faults.isOutOfPaper);
        assertTrue(faults.isCashBoxOpen);
        assertFalse(faults.isPaperNearEmpty || faults.isOtherError);
        // Statuses whose flags differ are not the same.
        assertFalse(ready.isSame(faults));
        // A status message of three bytes throws.
        assertThrows(RuntimeException.class, () -> new RevStatusMo().parseMsg(new byte[3]));
    }

    @Test
    public void mediaTaskAndFirmwareReplies() {
        MediaInfo media = new MediaInfo();
        byte[] m = new byte[16];
        m[8] = 2;
        m[10] = 0x2C;
        m[11] = 0x01;
        media.parseMsg(m);
        // Media type is byte 8. The search length is bytes 10 and 11 read low byte first: 0x01 *
        // 256 + 0x2C = 300. A 15-byte message throws.
        assertEquals(2, media.mediaType);
        assertEquals(300, media.searchLength);
        assertThrows(RuntimeException.class, () -> media.parseMsg(new byte[15]));

        RevTaskStartMo start = new RevTaskStartMo();
        // Task ids are read high byte first from bytes 6 and 7: 0x01 * 256 + 0x02 = 258.
        // RevTaskEndMo rejects a seven-byte message.
        start.parseMsg(new byte[]{0, 0, 0, 0, 0, 0, 0x01, 0x02});
        assertEquals(258L, start.taskId);
        RevTaskEndMo end = new RevTaskEndMo();
        end.parseMsg(new byte[]{0, 0, 0, 0, 0, 0, 0, 0x07});
        assertEquals(7L, end.taskId);
        assertThrows(RuntimeException.class, () -> end.parseMsg(new byte[7]));

        RevFwmVersionMo fw = new RevFwmVersionMo();
        // The firmware version is the message bytes taken as text; an empty or null message throws
        // NullPointerException.
        fw.parseMsg("V2.1".getBytes());
        assertEquals("V2.1", fw.version);
        assertThrows(NullPointerException.class, () -> fw.parseMsg(new byte[0]));
        assertThrows(NullPointerException.class, () -> fw.parseMsg(null));
    }

    @Test
    public void dotRowsPackEightDotsAByteAndPadTheEdge() {
        // One 10-pixel row alternating black and white, starting black at x = 0, with pixel 9 then
        // made transparent. The row spills two bits into a second byte, leaving six bits of
        // padding.
        Bitmap bmp = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 10; x++) bmp.setPixel(x, 0, x % 2 == 0 ? Color.BLACK : Color.WHITE);
        // Trace: pixels 0 to 9 give 1010101010, with transparent pixel 9 counting as no dot, and
        // padding to 16 bits gives 10101010 10000000, which is 0xAA 0x80. The TSPL form inverts
        // every bit, padding included, which gives 0x55 0x7F.
        bmp.setPixel(9, 0, Color.TRANSPARENT);
        // a set bit is a dot, padding is no dot
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0x80}, ImageConverter.toDotBytes(bmp, AlgorithmType.Threshold, false));
        // TSPL: a set bit is white, padding too
        assertArrayEquals(new byte[]{0x55, 0x7F}, ImageConverter.toDotBytes(bmp, AlgorithmType.Threshold, true));
        // A mid grey of 140 at x = 0 counts as white with no algorithm, so the first byte loses
        // its top bit and 0xAA becomes 0x2A.
        bmp.setPixel(0, 0, Color.rgb(140, 140, 140));
        assertEquals(0x2A, ImageConverter.toDotBytes(bmp, AlgorithmType.None, false)[0]);
    }
}
