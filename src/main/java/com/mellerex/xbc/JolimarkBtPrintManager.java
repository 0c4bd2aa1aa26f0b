/*
 * Manages one RFCOMM connection to a Bluetooth printer and sends it framed HTML or PNG print jobs.
 * connect checks the adapter, its enabled state and runtime permissions, then opens the socket on
 * a single-thread executor while a scheduled watchdog closes it if it is still connecting after
 * the timeout. On success the socket, stream, address, name and connect time are published
 * together under the object lock. printHtml and printPng check the connection and input on the
 * caller's thread, build frames with JolimarkFrame, then write on the print queue shared with
 * LabelBluetoothPrintManager, so these jobs and label jobs never overlap. A print error closes the
 * socket and clears state, so connect must succeed again before the next job.
 */
package com.mellerex.xbc;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class JolimarkBtPrintManager {

    private static final String TAG = "JolimarkBtPrintManager";

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord on each connection attempt.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Delay after which the watchdog closes a socket whose connect() is still blocking.
     */
    private static final long CONNECT_TIMEOUT_MS = 15000L;
    /**
     * Minimum gap between a successful connect and the first bytes written; a job that starts 100
     * ms after connecting waits the remaining 350 ms.
     */
    private static final long POST_CONNECT_WARMUP_MS = 450L;
    /**
     * Pause between copies of a multi-copy job, never after the last copy.
     */
    private static final long COPY_INTERVAL_MS = 500L;
    /**
     * Frames go out in slices of at most this many bytes with CHUNK_INTERVAL_MS between them; a
     * 1200-byte frame is sent as 512, 512 and 176 bytes with two 30 ms pauses.
     */
    private static final int CHUNK_SIZE = 512;
    private static final long CHUNK_INTERVAL_MS = 30L;

    private final Context context;
    /**
     * Runs connection attempts one at a time, so a second connect call waits until the earlier
     * attempt has connected or failed.
     */
    private final ExecutorService connectExecutor =
            Executors.newSingleThreadExecutor();
    /**
     * Holds the connect watchdogs; each attempt schedules one and cancels it once connect()
     * returns or throws.
     */
    private final ScheduledExecutorService watchdogExecutor =
            Executors.newSingleThreadScheduledExecutor();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket socket;
    private OutputStream out;
    private String connectedMac;
    private String connectedName;
    /**
     * Wall-clock time of the last successful connect, 0 when not connected; volatile so the print
     * queue thread sees the value written by the connect thread.
     */
    private volatile long lastConnectAtMs = 0;

    public interface PrintCallback {
        void onSuccess();

        void onFailed(String msg);
    }

    public interface ConnectCallback {
        void onConnected(String mac, String name);

        void onFailed(String msg);
    }

    public JolimarkBtPrintManager(Context context) {
        // bluetoothAdapter stays null when no BluetoothManager service is available, and connect
        // then fails at once.
        this.context = context.getApplicationContext();
        BluetoothManager bm = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) {
            this.bluetoothAdapter = bm.getAdapter();
        }
    }

    public boolean hasBluetoothPermission() {
        // From Android 12 both the scan and connect permissions are required; earlier versions
        // only need fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Failures found before queuing (no adapter, adapter off, missing permission) call onFailed on
     * the caller's thread; later results are reported from the connect executor thread.
     */
    public void connect(String mac, ConnectCallback callback) {
        if (bluetoothAdapter == null) {
            callback.onFailed("设备不支持蓝牙");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            callback.onFailed("请先开启蓝牙");
            return;
        }
        if (!hasBluetoothPermission()) {
            callback.onFailed("缺少蓝牙权限");
            return;
        }
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        // Drops the old socket before queuing, so isConnected reports false while the new attempt
        // runs.
        closeSocket();
        final String targetMac = mac;
        connectExecutor.execute(() -> {
            // Set only by the watchdog, so the catch block can tell a timeout from any other
            // connect error.
            final AtomicBoolean timedOut = new AtomicBoolean(false);
            ScheduledFuture<?>[] watchdog = new ScheduledFuture<?>[1];
            BluetoothSocket tempSocket = null;
            try {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(targetMac);
                tempSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                final BluetoothSocket sock = tempSocket;
                // 超时后关闭 socket，使阻塞中的 connect() 抛出异常
                watchdog[0] = watchdogExecutor.schedule(() -> {
                    timedOut.set(true);
                    try {
                        sock.close();
                    } catch (Exception ignored) {
                    }
                }, CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                Log.d(TAG, "connect: SPP connecting to " + targetMac);
                // Blocks until connected, or throws once the watchdog closes sock.
                sock.connect();
                if (watchdog[0] != null) {
                    watchdog[0].cancel(false);
                }
                // Publishes the socket, stream and identity together, under the same lock used by
                // closeSocket and clearState. A socket that an earlier queued attempt published is
                // closed first.
                synchronized (JolimarkBtPrintManager.this) {
                    closeSocket();
                    socket = sock;
                    out = sock.getOutputStream();
                    connectedMac = targetMac;
                    String devName = null;
                    try {
                        String name = device.getName();
                        if (name != null) {
                            devName = name;
                        }
                    } catch (Exception ignored) {
                    }
                    // Falls back to the address when the name is null or reading it throws, so a
                    // device without a cached name is reported by its MAC.
                    connectedName = devName != null ? devName : targetMac;
                    lastConnectAtMs = System.currentTimeMillis();
                }
                Log.d(TAG, "connect: success, name=" + connectedName);
                callback.onConnected(connectedMac, connectedName);
            } catch (Exception e) {
                if (watchdog[0] != null) {
                    watchdog[0].cancel(false);
                }
                Log.e(TAG, "connect failed: " + e.getMessage(), e);
                if (tempSocket != null) {
                    try {
                        tempSocket.close();
                    } catch (Exception ignored) {
                    }
                }
                // Clears address, name and connect time, so isConnected stays false after a failed
                // attempt.
                clearState();
                if (timedOut.get()) {
                    callback.onFailed("连接超时，请确认打印机已开机且在蓝牙范围内");
                } else {
                    String msg = e.getMessage() != null ? e.getMessage() : "未知错误";
                    callback.onFailed("连接失败：" + msg);
                }
            }
        });
    }

    public void disconnect() {
        closeSocket();
        clearState();
        Log.d(TAG, "disconnect: done");
    }

    public boolean isConnected() {
        // Reads the field once so the null check and isConnected() use the same socket even if
        // closeSocket runs meanwhile.
        BluetoothSocket currentSocket = socket;
        return currentSocket != null && currentSocket.isConnected() && connectedMac != null;
    }

    public String getConnectedMac() {
        return connectedMac;
    }

    public String getConnectedName() {
        return connectedName;
    }

    /**
     * The checks below report at once on the caller's thread; the writes and the final onSuccess
     * or onFailed run later on the shared print queue thread.
     */
    public void printHtml(String mac, String html, int copies, PrintCallback callback) {
        if (!isConnected()) {
            callback.onFailed("未连接映美打印机，请先连接");
            return;
        }
        // A null or empty mac skips this check; otherwise it must equal the connected address
        // ignoring case, so aa:bb:cc:dd:ee:ff matches AA:BB:CC:DD:EE:FF.
        if (mac != null && !mac.isEmpty() && !mac.equalsIgnoreCase(connectedMac)) {
            callback.onFailed("当前连接的不是该设备，请先连接 " + mac);
            return;
        }
        if (html == null || html.isEmpty()) {
            callback.onFailed("打印内容为空");
            return;
        }
        // Zero or negative copies print once; 3 copies write the frame three times with two 500 ms
        // pauses.
        final int copyCount = Math.max(1, copies);
        final byte[] frame;
        try {
            frame = JolimarkFrame.buildHtmlFrame(html);
        } catch (Exception e) {
            callback.onFailed("组帧失败：" + e.getMessage());
            return;
        }
        LabelBluetoothPrintManager.runOnPrintQueue(() -> {
            try {
                waitForPostConnectWarmup();
                for (int c = 0; c < copyCount; c++) {
                    writeChunked(frame);
                    if (c < copyCount - 1) {
                        Thread.sleep(COPY_INTERVAL_MS);
                    }
                }
                Log.d(TAG, "printHtml: success, copies=" + copyCount
                        + ", frameBytes=" + frame.length);
                callback.onSuccess();
            } catch (Exception e) {
                Log.e(TAG, "printHtml error", e);
                // Any write error drops the connection, so later jobs fail the isConnected check
                // until connect succeeds again.
                closeSocket();
                clearState();
                callback.onFailed("打印失败：" + (e.getMessage() != null ? e.getMessage() : "未知错误"));
            }
        });
    }

    /**
     * Same checks, queueing and error handling as printHtml, but every copy is a PNG frame
     * followed by a separate ESC frame.
     */
    public void printPng(String mac, byte[] png, int copies, PrintCallback callback) {
        if (!isConnected()) {
            callback.onFailed("未连接映美打印机，请先连接");
            return;
        }
        if (mac != null && !mac.isEmpty() && !mac.equalsIgnoreCase(connectedMac)) {
            callback.onFailed("当前连接的不是该设备，请先连接 " + mac);
            return;
        }
        if (png == null || png.length == 0) {
            callback.onFailed("打印内容为空");
            return;
        }
        final int copyCount = Math.max(1, copies);
        final byte[] frame;
        final byte[] feedFrame;
        try {
            frame = JolimarkFrame.buildPngFrame(png);
            // 每份图片之后发送换页符
            feedFrame = JolimarkFrame.buildEscFrame(JolimarkFrame.ESC_FORM_FEED);
        } catch (Exception e) {
            callback.onFailed("组帧失败：" + e.getMessage());
            return;
        }
        LabelBluetoothPrintManager.runOnPrintQueue(() -> {
            try {
                waitForPostConnectWarmup();
                for (int c = 0; c < copyCount; c++) {
                    writeChunked(frame);
                    writeChunked(feedFrame);
                    if (c < copyCount - 1) {
                        Thread.sleep(COPY_INTERVAL_MS);
                    }
                }
                Log.d(TAG, "printPng: success, copies=" + copyCount
                        + ", frameBytes=" + frame.length);
                callback.onSuccess();
            } catch (Exception e) {
                Log.e(TAG, "printPng error", e);
                closeSocket();
                clearState();
                callback.onFailed("打印失败：" + (e.getMessage() != null ? e.getMessage() : "未知错误"));
            }
        });
    }

    private void writeChunked(byte[] data) throws IOException, InterruptedException {
        // Reads out once; if closeSocket cleared it before the job ran, the job fails with
        // IOException and the caller's error path disconnects.
        OutputStream stream = out;
        if (stream == null) {
            throw new IOException("输出流不可用");
        }
        int offset = 0;
        while (offset < data.length) {
            int len = Math.min(CHUNK_SIZE, data.length - offset);
            stream.write(data, offset, len);
            stream.flush();
            offset += len;
            if (offset < data.length) {
                Thread.sleep(CHUNK_INTERVAL_MS);
            }
        }
    }

    /**
     * Sleeps only when a connect has been recorded (lastConnectAtMs above 0) and fewer than 450 ms
     * have passed; an interrupt ends the wait early and restores the interrupt flag.
     */
    private void waitForPostConnectWarmup() {
        long elapsed = System.currentTimeMillis() - lastConnectAtMs;
        if (lastConnectAtMs > 0 && elapsed < POST_CONNECT_WARMUP_MS) {
            try {
                Thread.sleep(POST_CONNECT_WARMUP_MS - elapsed);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Shares the object lock with clearState and the publish block in connect, so closing never
     * interleaves with publishing a new socket; close errors are swallowed so both fields always
     * end up null.
     */
    private synchronized void closeSocket() {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ignored) {
            }
            out = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.w(TAG, "closeSocket: " + e.getMessage());
            }
            socket = null;
        }
    }

    /**
     * Leaves socket and out untouched; callers pair it with closeSocket when the connection must
     * also be dropped.
     */
    private synchronized void clearState() {
        connectedMac = null;
        connectedName = null;
        lastConnectAtMs = 0;
    }
}
