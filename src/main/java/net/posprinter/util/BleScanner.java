/*
 * Keeps at most one platform LE scan running, held in a static callback. startScan stops any
 * earlier scan, then registers a fresh callback whose own set drops repeat MACs; stopScan
 * unregisters it. Failures are reported only through PrinterLog, so the caller hears nothing when
 * no scanner exists or the scan fails.
 */
package net.posprinter.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashSet;
import java.util.Set;

import net.posprinter.posprinterface.IStrCallback;

/**
 * Scans for Bluetooth LE printers with the platform scanner and hands each new device's MAC, the
 * form POSConnect.connect takes after "BLE,", to the callback.
 */
public class BleScanner {
    /**
     * Shared by both methods; null when no scan has been started or after stopScan has run.
     */
    private static ScanCallback scanCallback;

    public static void startScan(IStrCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            PrinterLog.error("BleScanner", "no Bluetooth LE scanner");
            return;
        }
        // Stopping first keeps an earlier callback from feeding results to an earlier
        // IStrCallback.
        stopScan();
        // A new set for each scan: within one scan each MAC reaches the callback once, but a
        // device found in an earlier scan is reported again.
        final Set<String> found = new HashSet<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                String mac = result.getDevice().getAddress();
                if (found.add(mac)) {
                    callback.receive(mac);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                PrinterLog.error("BleScanner", "scan failed: " + errorCode);
            }
        };
        scanner.startScan(scanCallback);
    }

    public static void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanCallback != null && scanner != null) {
            scanner.stopScan(scanCallback);
        }
        // Cleared even when the adapter is gone, so a later startScan starts from nothing.
        scanCallback = null;
    }
}
