/*
 * Drives a label printer through the net.posprinter library and owns the single-thread print queue
 * that JolimarkBtPrintManager also uses. connect opens a Bluetooth device whose result arrives
 * later through a status listener, which sets the connected address and connect time. printLabels
 * parses the JSON payload into a config and a list of labels on the caller's thread, then prints
 * each label as a TSPL job on the queue after the post-connect warm-up. disconnect closes the
 * device and resets the state that isConnected and the warm-up wait read.
 */
package com.mellerex.xbc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.TSPLPrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LabelBluetoothPrintManager {

    private static final String TAG = "LabelBtPrintManager";
    /** 映美打印与标签打印共用的串行打印队列 */
    private static final ExecutorService PRINT_EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * Same settle time as the Jolimark path, measured from lastConnectAtMs.
     */
    private static final long POST_CONNECT_WARMUP_MS = 450L;

    private IDeviceConnection curConnect;  //当前连接对象
    private String connectedMac;
    private String connectedName;
    /**
     * Set by the success listener and reset to 0 by disconnect; volatile so the print queue thread
     * sees the listener's write.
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

    /**
     * Tasks run one at a time in submission order, so Jolimark and label jobs queued here never
     * write concurrently.
     */
    public static void runOnPrintQueue(Runnable task) {
        PRINT_EXECUTOR.execute(task);
    }

    /**
     * True only after the listener reports success; between createDevice and that callback
     * curConnect is set but connectedMac is still null.
     */
    public boolean isConnected() {
        return curConnect != null && connectedMac != null;
    }

    public String getConnectedMac() {
        return connectedMac;
    }

    public String getConnectedName() {
        return connectedName;
    }

    /**
     * Any existing device is closed first; the callback runs later from the listener, and an
     * interrupted connection only logs and never calls it.
     */
    public void connect(String mac, ConnectCallback callback) {
        if (curConnect != null) {
            try {
                curConnect.close();
            } catch (Exception ignored) {
            }
            curConnect = null;
        }
        connectedMac = null;
        connectedName = null;

        XbcLog.d(TAG, "connect label: " + mac);
        //生成蓝牙连接对象
        curConnect = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);

        //建立连接
        curConnect.connect(mac, (code, connectInfo, msg) -> {
            switch (code) {
                case POSConnect.CONNECT_SUCCESS:
                    connectedMac = mac;
                    // The listener supplies no device name here, so the address is reported as the
                    // name as well.
                    connectedName = mac;
                    lastConnectAtMs = System.currentTimeMillis();
                    XbcLog.d(TAG, "connect label success: " + mac);
                    callback.onConnected(connectedMac, connectedName);
                    break;
                case POSConnect.CONNECT_FAIL:
                    connectedMac = null;
                    connectedName = null;
                    callback.onFailed("连接失败：" + (msg == null ? "未知错误" : msg));
                    break;
                case POSConnect.CONNECT_INTERRUPT:
                    connectedMac = null;
                    connectedName = null;
                    XbcLog.w(TAG, "connect label interrupted");
                    break;
            }
        });
    }

    public void disconnect() {
        if (curConnect != null) {
            try {
                curConnect.close();
            } catch (Exception e) {
                XbcLog.w(TAG, "disconnect: " + e.getMessage());
            }
            curConnect = null;
        }
        connectedMac = null;
        connectedName = null;
        lastConnectAtMs = 0;
    }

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
     * A null payload or missing keys give the default config and no labels, which fails as empty;
     * a row that is not a JSON object makes getJSONObject throw, so the job fails before anything
     * is queued.
     */
    public void printLabels(JSONObject payload, PrintCallback callback) {
        if (!isConnected()) {
            callback.onFailed("未连接标签打印机，请先连接");
            return;
        }

        LabelConfig cfg;
        List<List<LabelRow>> labels;
        try {
            JSONObject configObj = payload != null ? payload.optJSONObject("config") : null;
            cfg = parseConfig(configObj);
            JSONArray labelsArr = payload != null ? payload.optJSONArray("labels") : null;
            labels = parseLabels(labelsArr);
        } catch (JSONException e) {
            callback.onFailed("标签参数无效：" + e.getMessage());
            return;
        }

        if (labels.isEmpty()) {
            callback.onFailed("标签内容为空");
            return;
        }

        PRINT_EXECUTOR.execute(() -> {
            try {
                waitForPostConnectWarmup();
                // Labels print in list order; an exception stops the remaining labels and reports
                // failure, but the connection stays open.
                for (List<LabelRow> rows : labels) {
                    printOneLabel(cfg, rows);
                }
                callback.onSuccess();
            } catch (Exception e) {
                XbcLog.e(TAG, "printLabels error", e);
                callback.onFailed("标签打印失败：" + e.getMessage());
            }
        });
    }

    private LabelConfig parseConfig(JSONObject obj) {
        LabelConfig cfg = new LabelConfig();
        if (obj == null) {
            return cfg;
        }
        // Each key that is missing or not convertible keeps the LabelConfig default.
        cfg.widthMm = obj.optDouble("widthMm", cfg.widthMm);
        cfg.heightMm = obj.optDouble("heightMm", cfg.heightMm);
        cfg.gapMm = obj.optDouble("gapMm", cfg.gapMm);
        cfg.density = obj.optInt("density", cfg.density);
        cfg.speed = obj.optInt("speed", cfg.speed);
        cfg.textX = obj.optInt("textX", cfg.textX);
        String cp = obj.optString("codePage", cfg.codePage);
        // An empty codePage keeps the default instead of overwriting it.
        if (cp != null && !cp.isEmpty()) {
            cfg.codePage = cp;
        }
        return cfg;
    }

    private List<List<LabelRow>> parseLabels(JSONArray arr) throws JSONException {
        List<List<LabelRow>> out = new ArrayList<>();
        if (arr == null) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject labelObj = arr.optJSONObject(i);
            if (labelObj == null) {
                continue;
            }
            // Entries that are not objects, or have no rows or an empty rows array, are skipped
            // without error.
            JSONArray rowsArr = labelObj.optJSONArray("rows");
            if (rowsArr == null || rowsArr.length() == 0) {
                continue;
            }
            List<LabelRow> rows = new ArrayList<>();
            for (int j = 0; j < rowsArr.length(); j++) {
                JSONObject rowObj = rowsArr.getJSONObject(j);
                LabelRow row = new LabelRow();
                row.text = rowObj.optString("text", "");
                // -1 means no x was given; printOneLabel then uses cfg.textX.
                row.x = rowObj.optInt("x", -1);
                row.y = rowObj.optInt("y", 0);
                row.w = rowObj.optInt("w", 1);
                row.h = rowObj.optInt("h", 1);
                // Scale factors below 1 are raised to 1, so w=0 or w=-2 prints at scale 1.
                if (row.w < 1) {
                    row.w = 1;
                }
                if (row.h < 1) {
                    row.h = 1;
                }
                // Blank rows are dropped; a label whose rows are all blank is left out of the
                // result entirely.
                if (row.text.trim().isEmpty()) {
                    continue;
                }
                rows.add(row);
            }
            if (!rows.isEmpty()) {
                out.add(rows);
            }
        }
        return out;
    }

    private void printOneLabel(LabelConfig cfg, List<LabelRow> rows) {
        TSPLPrinter tsplPrinter = new TSPLPrinter(curConnect);
        // Every label resets size, gap, speed, density, origin and direction, then clears the
        // buffer before drawing text.
        tsplPrinter.sizeMm(cfg.widthMm, cfg.heightMm).gapMm(cfg.gapMm, 0.0)
                .speed(cfg.speed)
                .density(cfg.density)
                .reference(0, 0)
                .direction(0)
                .codePage(cfg.codePage)
                .cls();
        for (LabelRow r : rows) {
            // With textX 8, a row without x is drawn at x=8, while a row with x 0 stays at 0.
            int x = r.x >= 0 ? r.x : cfg.textX;
            tsplPrinter.text(x, r.y, "TSS24.BF2", 0, r.w, r.h, r.text);
        }
        // One copy per label, so several labels mean several print commands on the same
        // connection.
        tsplPrinter.print(1);
    }

    /**
     * Defaults used when the config object or one of its keys is missing.
     */
    private static class LabelConfig {
        double widthMm = 40;
        double heightMm = 30;
        double gapMm = 2;
        int density = 14;
        int speed = 2;
        int textX = 8;
        String codePage = "936";
    }

    private static class LabelRow {
        String text;
        int x;
        int y;
        int w;
        int h;
    }
}
