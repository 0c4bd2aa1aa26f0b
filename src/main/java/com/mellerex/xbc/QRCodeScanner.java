/*
 * Runs a zxing camera scan for QR codes from one activity and reports the result through a
 * QRCodeCallback kept in a field. startScan first checks the camera permission; if it is missing,
 * it requests it and returns. The host activity must forward onRequestPermissionsResult to
 * handlePermissionResult, which restarts the scan with the stored callback on grant. The scan
 * result comes back through the activity's onActivityResult, which must be forwarded to
 * handleActivityResult. Each startScan call replaces the stored callback.
 */
package com.mellerex.xbc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 二维码扫描管理器 - 封装zxing的扫描功能
 */
public class QRCodeScanner {
    private static final String TAG = "QRCodeScanner";
    private static final int QR_CODE_SCAN_REQUEST_CODE = 1002;
    /**
     * Matched in handlePermissionResult to pick out this scanner's camera permission request.
     */
    private static final int QR_CODE_PERMISSION_REQUEST_CODE = 1003;
    private final Activity activity;
    /**
     * Set by startScan and reused when a permission grant restarts the scan; null before the first
     * startScan, hence the null checks.
     */
    private QRCodeCallback callback;

    /**
     * 二维码扫描回调接口
     */
    public interface QRCodeCallback {
        void onSuccess(String qrContent);
        void onFailure(String errorMsg);
        void onCancel();
    }

    public QRCodeScanner(Activity activity) {
        this.activity = activity;
    }

    /**
     * 开始扫描二维码
     * @param callback 扫描结果回调
     */
    public void startScan(QRCodeCallback callback) {
        // Stored before the permission check so handlePermissionResult can resume with it.
        this.callback = callback;

        // 检查相机权限
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            XbcLog.d(TAG, "相机权限未授予，请求权限");
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA},
                    QR_CODE_PERMISSION_REQUEST_CODE);
            // No scan starts on this path; it resumes only once handlePermissionResult sees the
            // grant.
            Toast.makeText(activity, "需要相机权限才能扫描二维码", Toast.LENGTH_SHORT).show();
            return;
        }

        // 相机权限已授予，启动扫描
        IntentIntegrator integrator = new IntentIntegrator(activity);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("请将二维码放入框内扫描");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);  // 生成扫码的图片
        integrator.setOrientationLocked(false);// 不锁定扫描界面方向
        integrator.setCaptureActivity(CustomCaptureActivity.class);  // 使用自定义捕获界面
        integrator.initiateScan();
    }

    /**
     * 处理扫描结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 回调数据
     * @return 是否处理了该结果
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes the integrator didn't issue, so this
        // method returns false and leaves those results to other handlers.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan ended without a code, such as the user backing out, and
            // is reported as a cancel.
            if (result.getContents() == null) {
                XbcLog.d(TAG, "扫描被取消");
                if (callback != null) {
                    callback.onCancel();
                }
            } else {
                String qrContent = result.getContents();
                XbcLog.d(TAG, "扫描成功: " + qrContent);
                if (callback != null) {
                    callback.onSuccess(qrContent);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 权限结果
     * @return 是否处理了该请求
     */
    public boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == QR_CODE_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, which Android returns when the request is interrupted, counts
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                XbcLog.d(TAG, "相机权限已授予，重新开始扫描");
                // 权限已授予，重新开始扫描
                startScan(callback);
            } else {
                XbcLog.d(TAG, "相机权限被拒绝");
                if (callback != null) {
                    callback.onFailure("相机权限被拒绝");
                }
            }
            // Returns true for this request code whether granted or denied, so the caller can stop
            // routing it.
            return true;
        }
        return false;
    }

    /**
     * 获取二维码扫描权限请求码
     */
    public static int getPermissionRequestCode() {
        // Lets the host activity recognise this scanner's permission request without needing an
        // instance.
        return QR_CODE_PERMISSION_REQUEST_CODE;
    }

    /**
     * 获取二维码扫描请求码
     */
    public static int getScanRequestCode() {
        return QR_CODE_SCAN_REQUEST_CODE;
    }
}
