/*
 * Provides a printer port over Android USB host mode. openPort finds attached devices that have a
 * printer-like interface and picks one by device name, by a "vendorId,productId" string, or by
 * taking the first found. It then waits for user permission if needed, finds the bulk endpoints,
 * opens the connection and claims the interfaces. After isOpen is set, the read, write and clear
 * methods share that connection and its endpoints until closePort releases them. One broadcast
 * receiver sets permissionState, which openPort polls; another reports attach events, and detach
 * events for the open device.
 */
package net.posprinter.port;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.posprinter.POSConnect;
import net.posprinter.result.PortResult;
import net.posprinter.result.ResultCode;
import net.posprinter.util.PrinterLog;

/**
 * Used to usb printer ports
 */
public class UsbPort extends BasePrinterPort {

    /**
     * Gets the connection type of the port
     *
     * @return USB type =1
     */
    @Override
    public int getConnectType() {
        return POSConnect.DEVICE_TYPE_USB;
    }


    /**
     * Set by findPrinterDevices, so openPort and the permission receiver rely on that search
     * having run first.
     */
    private UsbManager usbManager = null;


    private UsbDevice device = null;

    /**
     * The first printer-class or CDC-data interface found by openPort; it is claimed after
     * initDevice succeeds and is released in closePort.
     */
    private UsbInterface dataInterface = null;
    /**
     * A communications-class interface with subclass 2. It stays null when the device has none,
     * and then initDevice skips line setup and closePort skips its release.
     */
    private UsbInterface controlInterface;
    private UsbDeviceConnection connection = null;
    /**
     * Bulk endpoints taken from dataInterface; closePort nulls them, and isConnect treats either
     * being null as disconnected.
     */
    private UsbEndpoint inEndpoint = null;
    private UsbEndpoint outEndpoint = null;

    /**
     * Id of controlInterface, passed as the index argument of the setup control transfer.
     */
    private int interfaceId;


    /**
     * Name of the opened device; attachDetachReceiver compares it with a detached device to decide
     * whether the detach concerns this port.
     */
    private String deviceName = "";


    /**
     * Returns every attached device with at least one interface accepted by isPrinterInterface, or
     * null rather than an empty list when there are none; openPort checks for both.
     */
    private List findPrinterDevices() {
        usbManager = (UsbManager) POSConnect.appCtx.getSystemService(Context.USB_SERVICE);

        List pDevs = new ArrayList();
        // get usb device list
        Map usbDeviceList = usbManager.getDeviceList();
        // iterator usb device
        Iterator iter = usbDeviceList.values().iterator();
        while (iter.hasNext()) {
            UsbDevice printerUsbDevice = (UsbDevice) iter.next();
            // The break below means a device with several matching interfaces is still added only
            // once.
            boolean match = false;
            // Loop through all interface
            for (int j = 0; j < printerUsbDevice.getInterfaceCount(); j++) {

                if (isPrinterInterface(printerUsbDevice.getInterface(j))) {
                    match = true;
                    break;
                }
            }

            if (match) {
                pDevs.add(printerUsbDevice);
            }
        }

        if (pDevs.isEmpty()) {
            return null;
        }

        return pDevs;
    }

    public UsbPort() {

    }

    /**
     * Requires connection to be open already. When there is no control interface it reports
     * success without any transfer.
     */
    private PortResult initDevice() {
        if (controlInterface != null) {
            //claim this control interface
            if (!connection.claimInterface(controlInterface, true)) {
                return new PortResult(ResultCode.OpenPortFailed, "Can't Claims exclusive access to UsbInterface");
            }
            // send data bytes to set baud rate,stop bit,and parity etc.
            byte[] lineCoding = {0x00, (byte) 0xc2, 0x00, 0x00, 0x00, 0x00, 0x08};
            // A result of zero or less counts as failure, and the timeout is 5000 ms; openPort
            // closes the port when this returns a failure.
            if (connection.controlTransfer(0x21, 0x20, 0, interfaceId, lineCoding, lineCoding.length, 5000) <= 0) {
                return new PortResult(ResultCode.OpenPortFailed, "controlTransfer failed");
            }
        }
        return new PortResult(ResultCode.OpenPortSuccess, "Open USB port success !\n");
    }





    /**
     * Does one bulk read of up to 512 bytes into the shared readBuffer with a 100 ms timeout and
     * copies exactly the bytes read. For example, a read of 7 bytes gives a 7-byte array and the
     * message "Read 7 bytes.". A count of 0 is still a success, with an empty array.
     */
    @Override
    public PortResult readChunk() {
        if (!isOpen) {
            return new PortResult(ResultCode.ReadDataFailed, "USB port was closed !\n");
        }
        int readCount = connection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, 100);
        if (readCount < 0) {
            return new PortResult(ResultCode.ReadDataFailed, "usb port read bulkTransfer failed !\n");
        }
        byte[] datas = new byte[readCount];

        System.arraycopy(readBuffer, 0, datas, 0, datas.length);
        PortResult result = new PortResult(ResultCode.ReadDataSuccess, "Read " + readCount + " bytes.\n", readCount);
        result.setData(datas);
        return result;
    }

    /**
     * Has three outcomes: null when the port is closed or has no in endpoint; an empty array when
     * a 300 ms read of up to 128 bytes returns zero or less; otherwise a copy trimmed to the count
     * read.
     */
    @Override
    public byte[] readAvailable() {
        byte[] datas = {};
        if (isOpen && inEndpoint != null) {
            byte[] temp = new byte[128];

            int readCount = connection.bulkTransfer(inEndpoint, temp, temp.length, 300);
            if (readCount <= 0) {
                return datas;
            }
            datas = new byte[readCount];
            System.arraycopy(temp, 0, datas, 0, datas.length);
            return datas;

        } else {
            return null;
        }

    }

    /**
     * Drops isOpen to false when an endpoint or device is missing, or when
     * POSConnect.getUsbDevices returns an empty list. Only the emptiness of that list is checked,
     * not whether this device is in it.
     */
    @Override
    public boolean isConnect() {
        if (isOpen) {
            if (device == null || inEndpoint == null || outEndpoint == null) {
                isOpen = false;
            } else {
                List pds = POSConnect.getUsbDevices(POSConnect.appCtx);
                if (pds.isEmpty()) {

                    isOpen = false;
                }
            }

        }

        return isOpen;
    }

    /**
     * After the superclass clears its input, this drains the device by reading into readBuffer
     * with 100 ms reads and discarding the data, until a read returns zero or less.
     */
    @Override
    public void clearInput() {
        super.clearInput();
        while (isOpen && inEndpoint != null) {
            int readCount = connection.bulkTransfer(inEndpoint, readBuffer, readBuffer.length, 100);
            if (readCount <= 0) {
                break;
            }

        }
    }


    /**
     * Accepts a printer-class interface with subclass 1 or a communications-class interface with
     * subclass 2; the device search and the attach/detach filter both use this test.
     */
    private boolean isPrinterInterface(UsbInterface intf) {
        return (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                && intf.getInterfaceSubclass() == 1)||(intf.getInterfaceClass()==UsbConstants.USB_CLASS_COMM&&intf.getInterfaceSubclass()==2);
    }



    /**
     * Open USB port
     *
     * @param usbPath can be blank. If not empty, open by name or PID VID.  "VID,PID" "deviceName"
     */
    @Override
    public PortResult openPort(String usbPath) {

        PrinterLog.log("UsbPort", "OpenPort" + usbPath);
        List pds = findPrinterDevices();

        if (pds != null && !pds.isEmpty()) {
            // Both are reset so nothing chosen by an earlier open carries over.
            selectedDevice = null;
            // Set again below only when this device has a control interface.
            controlInterface = null;
            // Each device is matched first by its device name and then by decimal vendor and
            // product ids joined with a comma. For example, vendor 1234 and product 5 give
            // "1234,5". The first device to match wins.
            if (!TextUtils.isEmpty(usbPath)) {
                for (int i = 0; i < pds.size(); i++) {
                    UsbDevice pd = (UsbDevice) pds.get(i);
                    if (pd.getDeviceName().equals(usbPath)) {
                        selectedDevice = pd;
                        break;
                    }
                    String pid = pd.getVendorId() + "," + pd.getProductId();
                    if (usbPath.equals(pid)) {
                        selectedDevice = pd;
                        break;
                    }
                }
            } else {
                // An empty path takes the first device in the order the manager's device map
                // yields it.
                selectedDevice = (UsbDevice) pds.get(0);
            }

            if (selectedDevice == null) {

                return new PortResult(ResultCode.OpenPortFailed, "Not find " + connectInfo + " !\n");
            }

            deviceName = selectedDevice.getDeviceName();
            device = selectedDevice;
            // Without permission, this registers a one-shot receiver for the custom action, then
            // asks the user. On API 33 and above the receiver must be registered with an exported
            // flag.
            if (!usbManager.hasPermission(device)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    POSConnect.getAppCtx().registerReceiver(permissionReceiver, new IntentFilter(
                                    "net.printer.printersdk.USB_PERMISSION"),
                            Context.RECEIVER_EXPORTED);
                } else {
                    POSConnect.appCtx.registerReceiver(permissionReceiver, new IntentFilter(
                            "net.printer.printersdk.USB_PERMISSION"));
                }
                Intent intent;
                PendingIntent mPermissionIntent;
                // Only above API 33 is the PendingIntent immutable; API 33 and below use
                // FLAG_MUTABLE.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                    intent = new Intent("net.printer.printersdk.USB_PERMISSION");
                    mPermissionIntent = PendingIntent.getBroadcast(POSConnect.appCtx, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);
                } else {
                    intent = new Intent("net.printer.printersdk.USB_PERMISSION");
                    mPermissionIntent = PendingIntent.getBroadcast(POSConnect.appCtx, 0, intent,
                            PendingIntent.FLAG_MUTABLE);
                }
                usbManager.requestPermission(selectedDevice, mPermissionIntent);

                // State 1 means waiting, 2 granted and 3 denied. This loop blocks the calling
                // thread, polling every 100 ms until permissionReceiver changes the state. A
                // receiver registered without a handler runs on the main thread, so openPort must
                // not run there or the loop never ends. An interrupt is rethrown as a
                // RuntimeException.
                permissionState = 1;
                while (permissionState == 1) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }

                if (permissionState == 3) {
                    return new PortResult(ResultCode.OpenPortFailed,
                            "Request permission denied" + connectInfo);

                }


            }

            // Any communications-class subclass 2 interface becomes the control interface, and the
            // last one seen wins. The scan stops at the first printer or CDC-data interface, so a
            // control interface listed after it is not seen.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);

                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM
                        && usbInterface.getInterfaceSubclass() == 2) {
                    interfaceId = usbInterface.getId();
                    controlInterface = usbInterface;
                }

                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER
                        || usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                    for (int j = 0; j < device.getInterface(i).getEndpointCount(); j++) {
                        if (device.getInterface(i).getEndpoint(j).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                            if (device.getInterface(i).getEndpoint(j).getDirection() == UsbConstants.USB_DIR_IN) {
                                inEndpoint = device.getInterface(i).getEndpoint(j);
                            } else {
                                outEndpoint = device.getInterface(i).getEndpoint(j);
                            }
                        }
                        // Stops the endpoint search once both directions are found; only bulk
                        // endpoints are considered.
                        if (inEndpoint != null && outEndpoint != null) {
                            break;
                        }
                    }

                    dataInterface = device.getInterface(i);
                    break;
                }
            }

            // openDevice returns null on failure; nothing is claimed yet, so there is nothing to
            // release.
            connection = usbManager.openDevice(device);
            if (connection == null) {
                return new PortResult(ResultCode.OpenPortFailed, "Can't open " + deviceName);
            }
            // The control interface is claimed and configured before the data interface is
            // claimed. A failure releases what was claimed and closes the connection.
            PortResult result = initDevice();
            if (result.getStatus() != ResultCode.OpenPortSuccess) {
                closePort();
                return result;
            }

            if (!connection.claimInterface(dataInterface, true)) {
                closePort();
                return new PortResult(ResultCode.OpenPortFailed, "Can't Claims exclusive access to UsbInterface");
            }
            // Set only after the connection is open and every needed interface is claimed, so the
            // read and write methods never see a half-opened port.
            isOpen = true;


            IntentFilter usbDeviceStateFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The flag keeps repeated opens from registering the receiver twice; closePort clears
            // it.
            if (!receiverRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    POSConnect.getAppCtx().registerReceiver(attachDetachReceiver, usbDeviceStateFilter,
                            Context.RECEIVER_EXPORTED);
                } else {
                    POSConnect.appCtx.registerReceiver(attachDetachReceiver, usbDeviceStateFilter);
                }
                receiverRegistered = true;
            }


            return new PortResult(ResultCode.OpenPortSuccess, "Open USB port success !\n");
        } else {

            return new PortResult(ResultCode.OpenPortFailed, "Not find PosPrinter's USB printer !\n");
        }
    }

    /**
     * Clears isOpen first so that later reads and writes fail fast. It releases the control
     * interface, then the data interface, then closes the connection. Calling it again is
     * harmless: the connection check skips the release, and an unregister of a receiver that is
     * not registered throws an exception that is caught and logged.
     */
    @Override
    public void closePort() {
        try {

            isOpen = false;
            if (connection != null) {
                inEndpoint = null;
                outEndpoint = null;
                if(controlInterface!=null){
                    connection.releaseInterface(controlInterface);
                }

                connection.releaseInterface(dataInterface);
                connection.close();
                connection = null;
            }
            POSConnect.appCtx.unregisterReceiver(attachDetachReceiver);
            receiverRegistered = false;
        } catch (Exception e) {
            PrinterLog.log("UsbPort", "ClosePort" + e.getMessage());
        }
    }

    private boolean receiverRegistered = false;

    /**
     * Volatile because permissionReceiver writes it on the broadcast thread while openPort reads
     * it in its polling loop.
     */
    private volatile byte permissionState = 1;


    /**
     * Decides the outcome by asking usbManager.hasPermission, not by reading the intent's extras,
     * and then unregisters itself so each request gets one answer. Errors from the unregister are
     * ignored.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {


            if (Objects.equals(intent.getAction(), "net.printer.printersdk.USB_PERMISSION")) {
                if (selectedDevice != null && usbManager.hasPermission(selectedDevice)) {
                    permissionState = 2;


                } else {
                    PrinterLog.log("UsbPort", "OpenPort permissionReceiver fail");
                    permissionState = 3;
                }
                try {
                    POSConnect.appCtx.unregisterReceiver(permissionReceiver);
                } catch (Exception e) {
                }


            }


        }
    };


    /**
     * Acts only on devices with a printer-like interface, and the switch runs once for each
     * matching interface. An attach is reported for any such device. A detach is reported, and
     * raised as an error, only when the name equals deviceName.
     */
    private final BroadcastReceiver attachDetachReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {


            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || intent.getAction() == null) {
                return;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {

                if (isPrinterInterface(device.getInterface(i))) {

                    switch (intent.getAction()) {
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                            notifyStatus(POSConnect.USB_ATTACHED, "USB ATTACHED");
                            break;
                        case UsbManager.ACTION_USB_DEVICE_DETACHED:
                            if (device.getDeviceName().equals(deviceName)) {
                                notifyStatus(POSConnect.USB_DETACHED, "USB DETACHED");
                                reportError("USB DETACHED");
                            }
                            break;
                    }
                }

            }


        }
    };

    /**
     * Set by openPort and read by permissionReceiver to check the granted permission.
     */
    private UsbDevice selectedDevice = null;

    /**
     * Shared by readChunk and clearInput; its 512-byte size caps each readChunk.
     */
    private final byte[] readBuffer = new byte[512];


    /**
     * Copies the slice into a new array and sends it in one bulk transfer with timeout 0, which
     * waits with no limit. For example, offset 10 and length 5 send bytes 10 to 14. The reported
     * count is what the transfer returned and is not compared with dataLength here.
     */
    @Override
    public PortResult writeChunk(byte[] printerData, int offset, int dataLength) {

        if (!isOpen) {
            return new PortResult(ResultCode.WriteDataFailed, "USB port was closed !\n");
        }
        // offset plus dataLength must lie within printerData, or arraycopy throws
        // IndexOutOfBoundsException.
        byte[] datas = new byte[dataLength];


        System.arraycopy(printerData, offset, datas, 0, datas.length);
        int writeCount = connection.bulkTransfer(outEndpoint, datas, datas.length, 0);
        if (writeCount < 0) {
            return new PortResult(ResultCode.WriteDataFailed, "usb port write bulkTransfer failed !\n");
        }
        return new PortResult(ResultCode.WriteDataSuccess, "send " + writeCount + " bytes.\n", writeCount);

    }


}
