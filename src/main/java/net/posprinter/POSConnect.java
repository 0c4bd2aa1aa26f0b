package net.posprinter;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.serial.SerialPortLister;
import net.posprinter.util.BleScanner;
import net.posprinter.util.PrinterLog;
import net.posprinter.esc.PosUdpNet;
import net.posprinter.model.UdpDevice;
import net.posprinter.port.BluetoothConnection;
import net.posprinter.port.EthernetConnection;
import net.posprinter.port.NfcConnection;
import net.posprinter.port.SerialPort;
import net.posprinter.port.UsbPort;
import net.posprinter.posprinterface.IStrCallback;
import net.posprinter.posprinterface.IUsbEventCallback;
import net.posprinter.posprinterface.UdpCallback;

/**
 * Starter class of framework
 */
public class POSConnect {
    /**
     * Null before init and after exit; every method that reaches the Android context needs it set.
     */
    public static Context appCtx;
    public static final int DEVICE_TYPE_USB =1;
    public static final int DEVICE_TYPE_BLUETOOTH =2;
    public static final int DEVICE_TYPE_ETHERNET =3;
    public static final int DEVICE_TYPE_SERIAL = 4;
    public static final int DEVICE_TYPE_NFC = 5;
    //connection callback event types
    public static final int CONNECT_SUCCESS = 0;
    public static final int CONNECT_FAIL = -1;
    public static final int CONNECT_INTERRUPT = 4;
    public static final int SEND_FAIL = 3;
    /**
     * Bluetooth has been disconnected, please reconnect the device
     */
    public static final int BLUETOOTH_INTERRUPT = 7;
    /**
     * USB device is connected, the application can display an alarm or a dialogue to prompt the user when such an event occurs.
     */
    public static final int USB_ATTACHED = 5;
    /**
     * USB device is disconnected, the application can display an alarm or a dialogue prompting that when such an event occurs, such as the transmission is interrupted when the device is disconnected from the connection
     */
    public static final int USB_DETACHED = 6;
    /**
     * Launch NFC broadcast receiver when this callback is received, and then start NFC writing data
     */
    public static final int NFC_START_SEND = 0;
    /**
     *   Guide NFC receiver finished
     */
    public static final int NFC_SEND_FINISHED = 1;
    /**
     * Codes share values across groups: NFC_START_SEND and CONNECT_SUCCESS are both 0, and
     * USB_ATTACHED equals DEVICE_TYPE_NFC. A code therefore has meaning only together with the
     * callback that delivered it.
     */
    public static final int NFC_SEND_INTERRUPT = 2;
    /**
     * Null means not registered, so each field holds at most one receiver and repeated
     * registration is skipped.
     */
    private static BroadcastReceiver usbEventReceiver = null;
    private static BroadcastReceiver usbPermissionReceiver = null;
    /** The latest getUsbSerialNumber caller's callback, which the permission receiver answers. */
    private static IStrCallback usbSerialCallback = null;

    /**
     * Start connecting the device
     * e.g.:
     * 1、connect("USB,/dev/bus/usb/001/005",null);
     * 2、connect("NET,192.168.2.111:9100",null);
     * 3、connect("BLE,MAC",null);
     *
     * @param deviceInfo  device information parameter
     * @param connectListener Connection Callback Listener
     */
    public static IDeviceConnection connect(String deviceInfo, IConnectListener connectListener) {
        IDeviceConnection deviceConnection;
        // Prefixes are case-sensitive. Only USB, NET and BLE are accepted here; serial and NFC
        // connections go through createDevice.
        if (deviceInfo.startsWith("USB,")) {
            deviceConnection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_USB);

        }else if(deviceInfo.startsWith("NET,")) {
            deviceConnection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_ETHERNET);
        }else if(deviceInfo.startsWith("BLE,")) {
            deviceConnection = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);
        }else {
            throw new RuntimeException("deviceInfo err!!");
        }
        String[] strs = deviceInfo.split(",");
        //The field after the prefix is the link
        String link = strs[1];
        //A third field, if present, is appended to the link
        if (strs.length>2)
            link = link+","+strs[2];

        deviceConnection.connect(link, connectListener);
        return deviceConnection;
    }

    /**
     * Create devices with different connection types.
     *
     * @param deviceType Refer to the various device type static constants of this class.
     * @return Return different instances according to the type.
     */
    public static IDeviceConnection createDevice(int deviceType) {
        // init must run first. The message ends with the length of the GetCopyRight string.
        if (appCtx == null) {
            throw new NullPointerException("Please call init method first" + POSConnect.GetCopyRight().length());
        }
        if (deviceType == DEVICE_TYPE_BLUETOOTH) {
            return new BluetoothConnection();
        } else if (deviceType == DEVICE_TYPE_ETHERNET) {
            return new EthernetConnection();
        } else if (deviceType == DEVICE_TYPE_USB) {
            return new UsbPort();
        }else if( deviceType == DEVICE_TYPE_SERIAL){
            return  new SerialPort();
        }else if(deviceType == DEVICE_TYPE_NFC){
            return new NfcConnection();
        }
        else {
            throw new RuntimeException("deviceType err!!");
        }
    }

    /**
     * Initialization of the Framework
     *
     * @param applicationContext General singleton application context
     */
    public static void init(Context applicationContext) {

        // Storing the application context rather than the caller's context keeps this static field
        // from holding an Activity.
        appCtx = applicationContext.getApplicationContext();
        // Created once. Repeated init calls keep the existing pool, and after exit() a new pool is
        // made.
        if (backgroundThreadExecutor  == null) {
            backgroundThreadExecutor = Executors.newCachedThreadPool();
        }
    }

    /**
     * Search for devices
     *
     * @param devicePath device type prefix: "NET," searches the LAN by UDP broadcasting, "BLE," scans for Bluetooth devices
     * @param callback Returns the received callback to the UI so that the UI can get the broadcast list.
     */
    public static void findPrinters(String devicePath, IStrCallback callback) throws SocketException {
        //Parameter path in the form : "NET,"  "BLE,"
        if (devicePath.startsWith("NET,")){
            // A new searcher is made per call, and each reply passes the device's IP text to the
            // callback.
            PosUdpNet udpNet=new PosUdpNet();
            udpNet.searchNetDevice(new UdpCallback() {
                @Override
                public void receive(UdpDevice device) {
                    try {
                        callback.receive(device.getIpStr());

                    } catch (UnknownHostException e) {
                        // An unresolvable address is rethrown unchecked on whichever thread
                        // delivers the reply.
                        throw new RuntimeException(e);
                    }

                }
            });
        }else if(devicePath.startsWith("BLE,")){
            // endFindBle stops this scan.
            BleScanner.startScan(callback);
        }else {
            throw new RuntimeException("deviceType err!!");
        }
    }

    /**
     * Get the internal Context
     *
     * @return null or the application context
     */
    public static Context getAppCtx() {
        return appCtx;
    }

    /**
     * Returns the framework's fixed identification string.
     *
     * @return identification string
     */
    public static String GetCopyRight() {
        // The text is fixed; createDevice uses only its length.
        return "MFT:28 43 29 32 30 32 32 20 43 6F 70 79 72 69 67 68 74 2C 20 58 70 72 69 6E 74 65 72 20 54 65 63 68 2E 2C 4C 74 64 2E 0D 0A 58 70 72 69 6E 74 65 72 28 52 29 D0 BE EC C7";
    }

    /**
     * Turn on or off all logs
     *
     * @param open open:true, close:false
     */
    public static void openLog(boolean open) {
        // Global switch that affects logging for every connection.
        PrinterLog.enabled = open;
    }

    /**
     * Global thread pool, can be used for customer call
     */
    public static java.util.concurrent.ExecutorService backgroundThreadExecutor;
    /**
     * Main thread Executor
     */
    public static java.util.concurrent.Executor mainThreadExecutor = new MainThreadExecutor();

    /**
     * Posts to the main looper, so execute returns before the task runs, even when called on the
     * main thread.
     */
    private static class MainThreadExecutor implements Executor {
        final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadExecutor() {}

        @Override
        public void execute(Runnable r) {
            handler.post(r);
        }
    }

    /**
     * Exit framework,  close the thread pool, prevent memory leakage
     */
    public static void exit() {
        // shutdown lets already submitted tasks finish but rejects new ones. After exit,
        // createDevice throws until init runs again.
        if (backgroundThreadExecutor != null) {
            backgroundThreadExecutor.shutdown();
        }
        backgroundThreadExecutor = null;
        appCtx = null;


    }

    /**
     * Serial port listing
     * @return names of the available serial ports
     */
    public static List<String> getSerialPort(){
        SerialPortLister serialPortLister = new SerialPortLister();
       String[] portList =  serialPortLister.list();
        // Copied into an ArrayList because Arrays.asList is fixed-size, so callers may add or
        // remove entries.
        return new ArrayList<>(Arrays.asList(portList));
    }


    /**
     * directly close the Bluetooth scan
     */
    public static void endFindBle() {
        BleScanner.stopScan();
    }
    /**
     * Register USB plug-and-play broadcast listening
     */
    public static void registerUsbReceiver(IUsbEventCallback usbEventCallback) {
        if (usbEventReceiver == null) {
            usbEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A null action must be rejected here because the string switch below throws
                    // NullPointerException on null.
                    if (device == null || intent.getAction()==null)
                        return;
                    //Check all USB interfaces of this device; each printer-type interface reports the event
                    for(int i=0;i<device.getInterfaceCount();i++) {
                        UsbInterface usbInterface = device.getInterface(i);
                        //Interface class 7 with subclass 1 is a USB printer interface,
                        //class 2 with subclass 2 is a CDC ACM (serial) interface
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && usbInterface.getInterfaceSubclass() == 1
                                || usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && usbInterface.getInterfaceSubclass() == 2) {
                            switch (intent.getAction()) {
                                case UsbManager.ACTION_USB_DEVICE_ATTACHED:

                                    usbEventCallback.receive(POSConnect.USB_ATTACHED, device);
                                    break;
                                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                                    usbEventCallback.receive(POSConnect.USB_DETACHED, device);
                                    break;
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // The flag-taking overload is used from API 33. The receiver is exported so the
            // system's attach and detach broadcasts can reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                POSConnect.getAppCtx().registerReceiver(usbEventReceiver, filter, Context.RECEIVER_EXPORTED);
            else 
                POSConnect.getAppCtx().registerReceiver(usbEventReceiver, filter);
        }
    }
    /**
     * unregister USB receiver
     */
    public static void unregisterUsbReceiver() {
        // This needs appCtx, so call it before exit(). exit() clears appCtx but leaves both
        // receivers registered.
        if (usbEventReceiver != null) {
            POSConnect.getAppCtx().unregisterReceiver(usbEventReceiver);
            usbEventReceiver = null;
        }

        // Clearing this field lets the next getUsbSerialNumber call register a fresh receiver.
        if (usbPermissionReceiver != null) {
            POSConnect.getAppCtx().unregisterReceiver(usbPermissionReceiver);
            usbPermissionReceiver = null;
        }
    }

    /**
     * Get all the  USB printer's name.
     * @param context context used to reach the USB service
     * @return device names list
     */
    public static List<String> getUsbDevices(Context context) {
        List<String> devices = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> usbList = usbManager.getDeviceList();
        // A device counts if any interface is class 7 subclass 1 or class 2 subclass 2. Its name,
        // e.g. "/dev/bus/usb/001/005", is the form connect takes after "USB,". The list is empty
        // when nothing matches.
        for (UsbDevice usbDevice : usbList.values()) {
            //Filter out devices that are not printer classes, and check all USB interfaces of this device
            boolean isPrinter=false;
            for(int i=0;i<usbDevice.getInterfaceCount();i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                //Interface class 7 with subclass 1 is a USB printer interface
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && usbInterface.getInterfaceSubclass() == 1)
                    isPrinter=true;

                //Interface class 2 with subclass 2 is a CDC ACM (serial) interface
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && usbInterface.getInterfaceSubclass() == 2)
                    isPrinter=true;
            }
                if (!isPrinter)
                    continue;
                devices.add(usbDevice.getDeviceName());
        }
        return devices;
    }

    /**
     * Get all the  USB printer's Devices.
     * @param context context used to reach the USB service
     * @return device list
     */
    public static List<UsbDevice> getUsbDevice(Context context) {
        List<UsbDevice> devices = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Map<String, UsbDevice> usbList = usbManager.getDeviceList();
        // Same filter as getUsbDevices, but returns the UsbDevice objects that getUsbSerialNumber
        // takes.
        for (UsbDevice usbDevice : usbList.values()) {
            //Filter out devices that are not printer classes, and check all USB interfaces of this device
            boolean isPrinter=false;
            for(int i=0;i<usbDevice.getInterfaceCount();i++) {
                UsbInterface usbInterface = usbDevice.getInterface(i);
                //Interface class 7 with subclass 1 is a USB printer interface
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && usbInterface.getInterfaceSubclass() == 1)
                    isPrinter=true;

                //Interface class 2 with subclass 2 is a CDC ACM (serial) interface
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && usbInterface.getInterfaceSubclass() == 2)
                    isPrinter=true;
            }
            if (!isPrinter)
                continue;
            devices.add(usbDevice);
        }
        return devices;
    }

    /**
     * Get the serial number of the usb device, requesting USB permission first if needed.
     * @param usbDevice the usb device
     * @param callback serial number of the usb device, or null if permission was denied
     */
    public static void getUsbSerialNumber(UsbDevice usbDevice, IStrCallback callback) {
        usbSerialCallback = callback;
        // Registered once and reused until unregisterUsbReceiver clears it.
        if (usbPermissionReceiver == null) {
            usbPermissionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Objects.equals(intent.getAction(), "net.printer.printersdk.USB_PERMISSION") && usbSerialCallback != null) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (device != null) {
                            intent.removeExtra(UsbManager.EXTRA_DEVICE);
                            UsbManager usbManager = (UsbManager) getAppCtx().getSystemService(Context.USB_SERVICE);

                            // The broadcast arrives whether the user granted or denied, so
                            // permission is checked again and a denial is reported as null.
                            if (usbManager.hasPermission(device))
                                usbSerialCallback.receive(device.getSerialNumber());
                            else
                                usbSerialCallback.receive(null);

                        }
                    }
                }
            };
            // The flag-taking overload is used from API 33. The receiver is not exported because
            // only this app's own PendingIntent, sent with its package set, uses this action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                getAppCtx().registerReceiver(usbPermissionReceiver, new IntentFilter("net.printer.printersdk.USB_PERMISSION"), Context.RECEIVER_NOT_EXPORTED);
            else
                getAppCtx().registerReceiver(usbPermissionReceiver, new IntentFilter("net.printer.printersdk.USB_PERMISSION"));
        }
            // If permission is already granted, the callback runs at once on the caller's thread.
            // Otherwise it runs later on the main thread, when the permission broadcast arrives.
            UsbManager usbManager = (UsbManager) getAppCtx().getSystemService(Context.USB_SERVICE);
            if (usbManager.hasPermission(usbDevice))
                callback.receive(usbDevice.getSerialNumber());
            else {
                Intent intent = new Intent("net.printer.printersdk.USB_PERMISSION");
                // Restricting the intent to this package keeps the permission result inside the
                // app.
                intent.setPackage(getAppCtx().getPackageName());
                String[] usbDeviceName = usbDevice.getDeviceName().split("/");
                // The last path segment of the device name becomes the request code, e.g.
                // "/dev/bus/usb/001/005" gives 5. PendingIntent matching ignores extras, so a
                // distinct code per device keeps one device's request from reusing another
                // device's PendingIntent with its older EXTRA_DEVICE. A non-numeric last segment
                // throws NumberFormatException.
                int requestCode = Integer.parseInt(usbDeviceName[usbDeviceName.length - 1]);
                intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice);
                PendingIntent pendingIntent = null;
                // FLAG_IMMUTABLE exists from API 23, and apps targeting API 31 or later must state
                // a mutability flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntent = PendingIntent.getBroadcast(getAppCtx(), requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                } else
                    pendingIntent = PendingIntent.getBroadcast(getAppCtx(), requestCode, intent, 0);
                usbManager.requestPermission(usbDevice, pendingIntent);
            }
    }
}
