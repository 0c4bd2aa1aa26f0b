/*
 * Tests USB connections and USB device handling against Robolectric's USB manager. device builds a
 * UsbDevice with one interface of a chosen class and subclass, two bulk endpoints, and a serial
 * number derived from its name. Tests add such devices to the shadow manager with permission
 * granted, then connect by path or by vendor and product id, list devices, send attach and detach
 * broadcasts, and ask for serial numbers with and without permission. Broadcasts are only
 * delivered when the main looper is idled, so each broadcast step ends with idle.
 */
package net.posprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.posprinter.Printers.await;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** C1 over USB and C2's USB lists, events and serial number, with Robolectric's USB manager. */
@RunWith(RobolectricTestRunner.class)
public class UsbPortTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Status codes from the connect listener.
     */
    private final List<Integer> events = new ArrayList<>();
    private UsbManager usbManager;

    static UsbDevice device(String name, int interfaceClass, int subclass) {
        // Interface number 0 and alternate setting 0, with the given class and subclass and
        // protocol 0.
        UsbInterface intf = new UsbInterface(0, 0, "if", interfaceClass, subclass, 0);
        // Address 0x81 has the direction bit set, so it is the bulk IN endpoint, and 0x02 is bulk
        // OUT; both take 512-byte packets.
        intf.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new Parcelable[]{intf});
        // 1155 and 22304 are the vendor and product ids that the id-based connect below matches;
        // the serial reader answers SN- followed by the device name.
        return new UsbDevice.Builder(name, 1155, 22304, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN-" + name;
                    }
                });
    }

    @Before
    public void init() {
        POSConnect.init(app);
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    @Test
    public void connectByNameSendsThroughTheBulkEndpoint() throws Exception {
        UsbDevice printer = device("/dev/bus/usb/001/005", UsbConstants.USB_CLASS_PRINTER, 1);
        // true grants permission, so connecting needs no permission request.
        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        IDeviceConnection conn = POSConnect.connect("USB,/dev/bus/usb/001/005", (code, info, msg) -> events.add(code));
        await(() -> events.contains(0));
        assertEquals(1, conn.getConnectType());
        assertTrue(conn.isConnect());

        conn.sendData("LABEL".getBytes());
        // Reads the private connection field by reflection to reach the shadow's record of
        // outgoing bulk data.
        UsbDeviceConnection usb = ReflectionHelpers.getField(conn, "connection");
        byte[] got = new byte[5];
        // Polls until at least five bytes have been written out; available can throw IOException,
        // which counts as not yet.
        await(() -> {
            try {
                return shadowOf(usb).getOutgoingDataStream().available() >= 5;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        shadowOf(usb).readOutgoingData(got);
        // Robolectric's USB connection has no bulk-in data to give, so reading is not run here
        assertArrayEquals("LABEL".getBytes(), got);
    }

    @Test
    public void aPathThatMatchesNothingFailsEvenAfterAnEarlierOpen() {
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/005", UsbConstants.USB_CLASS_PRINTER, 1), true);
        IDeviceConnection conn = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);
        // Opening by device path works. After close, a path that matches no attached device fails,
        // so the earlier device is not reused.
        assertTrue(conn.connectSync("/dev/bus/usb/001/005", null));
        conn.closeSync();
        assertFalse(conn.connectSync("/dev/bus/usb/009/009", null));
        // the vendor and product ids also select a device
        assertTrue(conn.connectSync("1155,22304", null));
    }

    @Test
    public void listsOnlyPrintersAndReportsAttachAndSerial() {
        UsbDevice printer = device("/dev/bus/usb/001/005", UsbConstants.USB_CLASS_PRINTER, 1);
        UsbDevice serial = device("/dev/bus/usb/001/006", UsbConstants.USB_CLASS_COMM, 2);
        UsbDevice mouse = device("/dev/bus/usb/001/007", UsbConstants.USB_CLASS_HID, 1);
        // All three devices get permission; only their class decides which are listed.
        for (UsbDevice d : new UsbDevice[]{printer, serial, mouse}) {
            shadowOf(usbManager).addOrUpdateUsbDevice(d, true);
        }
        List<String> names = POSConnect.getUsbDevices(app);
        Collections.sort(names);
        // The printer-class and communications-class devices are listed and the HID device is not;
        // the names are sorted so the check does not depend on the manager's order.
        assertEquals(List.of("/dev/bus/usb/001/005", "/dev/bus/usb/001/006"), names);
        // getUsbDevice returns the device objects for the same two devices.
        assertEquals(2, POSConnect.getUsbDevice(app).size());

        List<Integer> codes = new ArrayList<>();
        POSConnect.registerUsbReceiver((code, dev) -> codes.add(code));
        // Attaching the printer gives USB_ATTACHED, detaching the HID device gives nothing, and
        // detaching the printer gives USB_DETACHED; the codes arrive only once the looper is
        // idled.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, mouse));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of(POSConnect.USB_ATTACHED, POSConnect.USB_DETACHED), codes);

        List<String> serials = new ArrayList<>();
        // With permission already granted, the serial number is handed on at once, without a
        // broadcast.
        POSConnect.getUsbSerialNumber(printer, serials::add);
        assertEquals(List.of("SN-/dev/bus/usb/001/005"), serials);
        // without permission the answer comes by broadcast, to the latest caller only
        shadowOf(usbManager).revokePermission(serial, app.getPackageName());
        List<String> first = new ArrayList<>();
        List<String> latest = new ArrayList<>();
        POSConnect.getUsbSerialNumber(serial, first::add);
        POSConnect.getUsbSerialNumber(serial, latest::add);
        // Grants permission again before the permission broadcast, which is sent to this package
        // only and carries the device.
        shadowOf(usbManager).addOrUpdateUsbDevice(serial, true);
        app.sendBroadcast(new Intent("net.printer.printersdk.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, serial));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The second request replaced the first caller's listener, so only the latest one receives
        // the serial.
        assertEquals(List.of(), first);
        assertEquals(List.of("SN-/dev/bus/usb/001/006"), latest);
        // Unregisters so the receiver does not outlive this test.
        POSConnect.unregisterUsbReceiver();
    }
}
