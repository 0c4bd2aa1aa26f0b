/*
 * The manager keeps one printer connection at a time. connect closes the previous one and stores
 * the new handle at once, but fills in the MAC and name only when the SDK reports success, so
 * isConnected turns true only after that report. Scanning is independent of the connection and
 * reports through a receiver that unregisters itself. Both print paths build a complete ESC/POS
 * byte sequence in memory (init, body, feed and cut). They send it in one synchronous write and
 * judge success by the number of bytes the SDK reports as sent.
 */
package com.mellerex.xbc;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.model.AlgorithmType;
import net.posprinter.util.ImageConverter;
import net.posprinter.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The thermal receipt printer over the posprinter SDK's Bluetooth connection: Bluetooth discovery,
 * connect, and ESC/POS printing. The print methods run synchronously on the thread they are called
 * on, which is the shared print queue.
 */
public class BluetoothPrintManager {
    private static final String TAG = "BtPrintManager";
    /** Print width of an 80 mm head (576 dots); wider images are scaled down to it. */
    private static final int PRINT_WIDTH_DOTS = 576;
    /**
     * ESC @ resets the printer to its default modes, so settings left over from an earlier job do
     * not carry into this one.
     */
    private static final byte[] ESC_INIT = {0x1B, 0x40};
    /** Feed 4 lines, then a partial cut. */
    private static final byte[] FEED_AND_CUT = {0x1B, 0x64, 0x04, 0x1D, 0x56, 0x01};

    /**
     * The application context, used for permission checks and receiver registration, so the
     * manager holds no reference to the activity.
     */
    private final Context context;
    /**
     * Set as soon as connect starts, before the SDK answers. It decides isConnected together with
     * connectedMac.
     */
    private IDeviceConnection curConnect;
    private String connectedMac;
    private String connectedName;

    public interface ScanCallback {
        void onDevicesFound(List<BtDevice> devices);

        void onScanFinished();

        void onScanError(String error);
    }

    public interface ConnectCallback {
        void onConnected(String mac, String name);

        void onFailed(String msg);
    }

    public interface PrintCallback {
        void onSuccess();

        void onFailed(String msg);
    }

    public static class BtDevice {
        public String name;
        public String mac;
        /**
         * Signal strength from the discovery broadcast, or Short.MIN_VALUE when the broadcast
         * carries none.
         */
        public int rssi;
    }

    public BluetoothPrintManager(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    /** The permissions XbcBridge asks for before a scan. */
    public boolean hasBluetoothPermission() {
        List<String> needed = new ArrayList<>();
        // From Android 12 Bluetooth access is split into scan and connect permissions, which are
        // checked only there. Fine location is checked on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            needed.add(Manifest.permission.BLUETOOTH_SCAN);
            needed.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs a classic discovery and reports every device found, once, when it has finished.
     */
    public void scanDevices(ScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            callback.onScanError("设备不支持蓝牙");
            return;
        }
        if (!adapter.isEnabled()) {
            callback.onScanError("请先开启蓝牙");
            return;
        }
        List<BtDevice> devices = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) {
                        return;
                    }
                    // Discovery can report the same device more than once. Only the first report
                    // per MAC is kept, with that report's name, which may be null, and its RSSI.
                    for (BtDevice known : devices) {
                        if (known.mac.equals(device.getAddress())) {
                            return;
                        }
                    }
                    BtDevice found = new BtDevice();
                    found.name = device.getName();
                    found.mac = device.getAddress();
                    found.rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    devices.add(found);
                } else {
                    context.unregisterReceiver(this);
                    callback.onDevicesFound(devices);
                    callback.onScanFinished();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);
        // A discovery that is already running is cancelled, so that startDiscovery begins a fresh
        // one.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        // When discovery cannot start, no finished broadcast will arrive to unregister the
        // receiver, so it is removed here before the error is reported.
        if (!adapter.startDiscovery()) {
            context.unregisterReceiver(receiver);
            callback.onScanError("蓝牙扫描启动失败");
        }
    }

    /**
     * Drops any earlier connection, then connects. The result arrives through the SDK callback;
     * a lost connection (code 4) clears the state.
     */
    public void connect(String mac, ConnectCallback callback) {
        // Closing first means that a failed attempt leaves no earlier printer connected.
        disconnect();
        XbcLog.d(TAG, "connect receipt: " + mac);
        curConnect = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);
        // The lambda runs when the SDK reports. A failure or an interruption clears the MAC and
        // name but leaves curConnect set, so isConnected turns false while disconnect still has a
        // handle to close.
        curConnect.connect(mac, (code, info, msg) -> {
            if (code == POSConnect.CONNECT_SUCCESS) {
                connectedMac = mac;
                connectedName = deviceName(mac);
                callback.onConnected(connectedMac, connectedName);
            } else if (code == POSConnect.CONNECT_FAIL) {
                connectedMac = null;
                connectedName = null;
                callback.onFailed("连接失败：" + (msg == null ? "未知错误" : msg));
            } else if (code == POSConnect.CONNECT_INTERRUPT) {
                connectedMac = null;
                connectedName = null;
                XbcLog.w(TAG, "receipt printer connection lost");
            }
        });
    }

    /**
     * Falls back to the MAC when there is no adapter, the address is rejected, or the device has
     * no known name.
     */
    private static String deviceName(String mac) {
        try {
            String name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).getName();
            return name != null ? name : mac;
        } catch (Exception e) {
            return mac;
        }
    }

    public void disconnect() {
        if (curConnect != null) {
            curConnect.close();
            curConnect = null;
        }
        connectedMac = null;
        connectedName = null;
    }

    public boolean isConnected() {
        // A handle alone is not enough; the SDK must also have reported success, which sets
        // connectedMac.
        return curConnect != null && connectedMac != null;
    }

    public String getConnectedMac() {
        return connectedMac;
    }

    public String getConnectedName() {
        return connectedName;
    }

    /**
     * Prints a base64 image (a data-URL prefix is allowed) as an ESC/POS raster.
     */
    public void printBase64Image(String base64, PrintCallback callback) {
        if (!isConnected()) {
            callback.onFailed("未连接小票打印机，请先连接");
            return;
        }
        Bitmap bitmap;
        try {
            // Everything up to and including the first comma is dropped, so
            // "data:image/png;base64,AAAA" and plain "AAAA" decode the same. With no comma,
            // indexOf gives -1 and the whole string is used. Base64 that is malformed throws
            // IllegalArgumentException.
            byte[] data = Base64.decode(base64.substring(base64.indexOf(',') + 1), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            bitmap = null;
        }
        // decodeByteArray returns null for bytes that are not a decodable image, and such bytes
        // get the same message as bad base64.
        if (bitmap == null) {
            callback.onFailed("图片数据无效");
            return;
        }
        // Narrower images print at their own width; only wider ones are scaled down to 576 dots.
        if (bitmap.getWidth() > PRINT_WIDTH_DOTS) {
            bitmap = ImageUtils.scaleToWidth(bitmap, PRINT_WIDTH_DOTS);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC_INIT, 0, ESC_INIT.length);
        byte[] raster = rasterCommand(bitmap);
        out.write(raster, 0, raster.length);
        out.write(FEED_AND_CUT, 0, FEED_AND_CUT.length);
        send(out.toByteArray(), callback);
    }

    /** GS v 0: the image as rows of dots, a set bit printing black. */
    static byte[] rasterCommand(Bitmap bitmap) {
        // Each row packs 8 dots per byte, rounded up. A 576-dot row needs 72 bytes, and a 100-dot
        // row needs (100+7)/8 = 13 bytes.
        int rowBytes = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        byte[] dots = ImageConverter.toDotBytes(bitmap, AlgorithmType.Threshold, false);
        byte[] command = new byte[8 + dots.length];
        // GS v 0 with mode 0, then the width in bytes and the height in dots, each written low
        // byte first. For 576 x 300 that gives 72, 0, 44, 1, since 300 = 1*256 + 44.
        byte[] head = {0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, command, 0, 8);
        System.arraycopy(dots, 0, command, 8, dots.length);
        return command;
    }

    public void printTestPage(PrintCallback callback) {
        if (!isConnected()) {
            callback.onFailed("未连接小票打印机，请先连接");
            return;
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        String text = "小票打印测试\n打印时间：" + now + "\n--------------------------------\n蓝牙连接成功\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC_INIT, 0, ESC_INIT.length);
        // The text is encoded as GBK, so each Chinese character becomes two bytes instead of the
        // three UTF-8 would use.
        byte[] body = text.getBytes(Charset.forName("GBK"));
        out.write(body, 0, body.length);
        out.write(FEED_AND_CUT, 0, FEED_AND_CUT.length);
        send(out.toByteArray(), callback);
    }

    private void send(byte[] data, PrintCallback callback) {
        // Only a report of exactly data.length bytes sent counts as success. Both callers check
        // isConnected first, so curConnect is not null here.
        if (curConnect.sendSync(data) == data.length) {
            callback.onSuccess();
        } else {
            callback.onFailed("打印失败：蓝牙发送失败");
        }
    }
}
