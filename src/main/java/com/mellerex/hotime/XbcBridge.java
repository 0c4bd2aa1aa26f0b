/*
 * Takes requests from the web page in the WebView, each carried as a URL with query parameters
 * type, id and data. It routes each one to a native feature: three kinds of Bluetooth printer
 * (receipt, label and needle), network image printing, QR scanning, phone-number auth, clipboard,
 * toasts, mini program launch and sharing, and payment. Every answer goes back through
 * respondToWeb, which runs XBC.callback(id, json) in the WebView on the UI thread. The json is
 * either {status:0, data} or {status:n, error}. Many answers come later from callbacks, not from
 * handleWebRequest itself. pendingBtScanId links handleBtScanRequest to handleBtPermissionsResult,
 * so the host activity must pass its permission results to the latter.
 */
package com.mellerex.hotime;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.mellerex.xbc.BluetoothPrintManager;
import com.mellerex.xbc.Config;
import com.mellerex.xbc.JolimarkBtPrintManager;
import com.mellerex.xbc.JolimarkFrame;
import com.mellerex.xbc.LabelBluetoothPrintManager;
import com.mellerex.xbc.MiniProgramUserName;
import com.mellerex.xbc.NetworkImagePrintUtil;
import com.mellerex.xbc.PhoneAuthManager;
import com.mellerex.xbc.QRCodeScanner;
import com.mellerex.xbc.WeChatMiniProgramSharing;
import com.mellerex.xbc.wxapi.WXPayCallbackHolder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.smtt.sdk.WebView;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XbcBridge {

    /**
     * Every callback script is loaded into this view, and the load is always posted to the UI
     * thread by respondToWeb.
     */
    private final WebView mWebView;
    private final Activity context;
    /**
     * Created in the constructor and handed out by getQRCodeScanner; handleQrcodeRequest starts
     * scans on this same instance.
     */
    private QRCodeScanner qrCodeScanner;
    private final BluetoothPrintManager btPrintManager;
    private WeChatMiniProgramSharing weChatSharing;
    private final NetworkImagePrintUtil printUtil;
    private final LabelBluetoothPrintManager labelPrintManager;
    private final JolimarkBtPrintManager jolimarkPrintManager;
    /**
     * Holds the id of one btScan request that is waiting for a permission answer. A second btScan
     * made before that answer arrives replaces the first id. It is reset to null once an answer is
     * handled.
     */
    private String pendingBtScanId = null;
    /**
     * handleBtPermissionsResult compares against this code to tell its own permission dialog apart
     * from any other request the activity makes.
     */
    private static final int REQUEST_CODE_BT_PERMISSIONS = 2001;
    private static final String TAG = "XbcBridge";

    // 错误类型常量
    private static final int SYSTEM_ERROR = 1;
    /**
     * These, with SYSTEM_ERROR, are the non-zero values written to "status". Zero means success
     * and is written only by sendSuccessResponse. RESPONSE_FAILED is also used by readText to
     * report an empty clipboard.
     */
    private static final int METHOD_NOT_FOUND = 2;
    private static final int INVALID_PARAMETERS = 3;
    private static final int EXECUTION_FAILED = 4;
    private static final int RESPONSE_FAILED = 5;

    /**
     * The Activity is needed for runOnUiThread, toasts, permission requests and the helpers'
     * constructors. All helpers are built here, up front.
     */
    public XbcBridge(WebView webView, Activity context) {
        this.mWebView = webView;
        this.context = context;

        weChatSharing = new WeChatMiniProgramSharing(context, "YOUR_WECHAT_APP_ID");

            // 初始化打印工具
            printUtil = new NetworkImagePrintUtil(context);
            // Each print status message is shown as a toast posted with runOnUiThread, so the
            // toast is made on the main thread whichever thread runs the callback. Errors use
            // LENGTH_LONG, the others LENGTH_SHORT. handlePrintImageRequest reports its outcome
            // through these toasts, not through a page callback.
            printUtil.setPrintCallback(new NetworkImagePrintUtil.PrintCallback() {
            @Override
            public void onSuccess(String message) {
                context.runOnUiThread(() -> 
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onPrintDialogShown(String message) {
                context.runOnUiThread(() -> 
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onPrintJobSubmitted(String message) {
                context.runOnUiThread(() -> 
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onError(String message) {
                context.runOnUiThread(() -> 
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show());
            }
        });

        qrCodeScanner = new QRCodeScanner(context);
        btPrintManager = new BluetoothPrintManager(context);
        labelPrintManager = new LabelBluetoothPrintManager();
        jolimarkPrintManager = new JolimarkBtPrintManager(context);
    }

    public QRCodeScanner getQRCodeScanner() {
        return qrCodeScanner;
    }

    /**
     * Entry point for one page request. For example, ?type=toast&id=7&data=["hi"] parses to the
     * array ["hi"], goes to handleToastRequest, and ends in XBC.callback("7",
     * {"status":0,"data":"Toast displayed successfully"}). Uri.getQueryParameter returns decoded
     * values, so data must be URL-encoded JSON in the URL.
     */
    public void handleWebRequest(String url) {
        Uri uri = Uri.parse(url);
        String type = uri.getQueryParameter("type");
        String id = uri.getQueryParameter("id");
        String data = uri.getQueryParameter("data");

        // 验证必要的参数
        if (type == null || id == null) {
            // id may be null here. respondToWeb turns it into the string "null" with
            // String.valueOf, so the page gets a callback with the id "null".
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid request: Missing type or id");
            return;
        }

        // 特殊处理phoneAuth
        if ("phoneAuth".equals(type)) {
            // Handled before parseData, so phoneAuth is the only type that works with no data
            // parameter at all.
            handlePhoneAuthRequest(id);
            return;
        }

        try {
            // parseData returns null when data is missing, is the literal null, or is JSON that is
            // not an array. So every type below needs data to be a JSON array even if it reads
            // nothing from it; btScan, for example, needs data=[].
            JSONArray params = parseData(data);
            // 确保params不是null
            if (params == null) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Invalid data format");
                return;
            }

            // Handlers may answer right away or later from a callback. Any exception they throw on
            // this thread, such as a JSONException from getJSONObject or getString in the WeChat
            // handlers, is caught below and turned into SYSTEM_ERROR.
            switch (type) {
                case "btScan":
                    handleBtScanRequest(id);
                    break;
                case "btConnect":
                    handleBtConnectRequest(id, params);
                    break;
                case "btDisconnect":
                    handleBtDisconnectRequest(id, params);
                    break;
                case "btStatus":
                    handleBtStatusRequest(id);
                    break;
                case "btPrint":
                    handleBtPrintRequest(id, params);
                    break;
                case "btTestPrint":
                    handleBtTestPrintRequest(id, params);
                    break;
                case "btLabelPrint":
                    handleBtLabelPrintRequest(id, params);
                    break;
                case "btLabelTestPrint":
                    handleBtLabelTestPrintRequest(id);
                    break;
                case "btPrintJolimarkHtml":
                    handleBtPrintJolimarkHtmlRequest(id, params);
                    break;
                case "btPrintJolimarkImage":
                    handleBtPrintJolimarkImageRequest(id, params);
                    break;
                case "version":
                    // Answers at once with fixed literal values; nothing is read from the
                    // installed package.
                    JSONObject versionData = new JSONObject();
                    versionData.put("version", "2.8.1");
                    versionData.put("code", 1052);
                    versionData.put("hotCode", 0);
                    sendSuccessResponse(id, versionData);
                    break;
                case "qrcode":
                    handleQrcodeRequest(id);
                    break;
                case "toast":
                    handleToastRequest(id, params);
                    break;
                case "openWxMiniProgram":
                    handleOpenWxMiniProgramRequest(id, params);
                    break;
                case "wechatPay":
                    handleWechatPayRequest(id, params);
                    break;
                case "printImage":
                    handlePrintImageRequest(id, params);
                    break;
                case "shareToWXMiniProgram":
                    handleShareToWXMiniProgramRequest(id, params);
                    break;
                case "shareImgWX":
                    handleShareImgWXRequest(id, params);
                    break;
                case "shareFileWX":
                    handleShareFileWXRequest(id, params);
                    break;
                case "copyText":
                    handleCopyTextRequest(id, params);
                    break;
                case "readText":
                    handleReadTextRequest(id);
                    break;
                default:
                    sendErrorResponse(id, METHOD_NOT_FOUND, "Unknown request type");
                    break;
            }
        } catch (Exception e) {
            // Only covers exceptions thrown while this method runs. Exceptions inside callbacks
            // that run later never reach this catch.
            Log.e(TAG, "Error handling web request: " + e.getMessage(), e);
            sendErrorResponse(id, SYSTEM_ERROR, "Internal error occurred");
        }
    }

    /**
     * The scanner reports back through the callback, and each outcome answers the same id. A
     * cancel is sent as EXECUTION_FAILED with its own message, so the page cannot tell it from a
     * failure by status alone.
     */
    public void handleQrcodeRequest(String id) {
        qrCodeScanner.startScan(new QRCodeScanner.QRCodeCallback() {
            @Override
            public void onSuccess(String result) {
                Log.i(TAG, "onSuccess: "+result);
                sendSuccessResponse(id, result);
            }

            @Override
            public void onFailure(String message) {
                sendErrorResponse(id, EXECUTION_FAILED, message);
            }

            @Override
            public void onCancel() {
                sendErrorResponse(id, EXECUTION_FAILED, "扫描被取消");
            }
        });

    }

    private void handlePhoneAuthRequest(String id) {
        // On success the token string itself is the response data. On failure the provider's code
        // is put in brackets in front of its message.
        PhoneAuthManager.getToken(context, new PhoneAuthManager.TokenCallback() {
            @Override
            public void onSuccess(String token) {
                sendSuccessResponse(id, token);
            }

            @Override
            public void onFailure(String code, String errorMsg) {
                sendErrorResponse(id, EXECUTION_FAILED, "号码认证失败[" + code + "]: " + errorMsg);
            }
        });
    }

    /**
     * 处理打印网络图片的请求
     */
    private void handlePrintImageRequest(String id, JSONArray params) {
        // Android's optString(index, fallback) returns the fallback only when index 0 is out of
        // range. data=[] therefore gives null, [123] gives "123", and [null] gives the text
        // "null".
        String url = params.optString(0, null);
        if (url == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing image url");
            return;
        }

        // "打印" is passed as the print title. Progress and errors reach the user only as the toasts
        // set up in the constructor.
        printUtil.printNetworkImage(url, "打印");
    }

    /**
     * Reads userName or appid, path, title and img from the first element. A missing path, title
     * or img makes getString throw, and handleWebRequest turns that into SYSTEM_ERROR. When WeChat
     * is not installed, only a toast is shown.
     */
    private void handleShareToWXMiniProgramRequest(String id, JSONArray params) throws JSONException {
        JSONObject reqData = params.getJSONObject(0);
        if (reqData == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing reqData");
            return;
        }

        if(!weChatSharing.isWeChatInstalled()){
            Toast.makeText(context,"请先安装微信客户端",Toast.LENGTH_SHORT).show();
            return;
        }

        // Absent userName or appid fields are passed to pick as empty strings. A null from
        // resolveMiniProgramUserNameOrFail means the error response was already sent, so this
        // method only returns.
        String userName = MiniProgramUserName.pick(reqData.optString("userName", ""), reqData.optString("appid", ""));
        userName = resolveMiniProgramUserNameOrFail(id, userName);
        if (userName == null) return;
        String path = reqData.getString("path");
        // The web page URL comes from Config.BASE_URL, not from the request.
        String webPageUrl = Config.BASE_URL;
        String title = reqData.getString("title");
        String description = reqData.getString("title");
        String url = reqData.getString("img");

        weChatSharing.shareMiniProgram(userName, path, webPageUrl, title, description, url, 0);
    }

    /**
     * 处理分享图片到微信的请求
     */
    private void handleShareImgWXRequest(String id, JSONArray params) {
        String url = params.optString(0, null);
        if (url == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing image url");
            return;
        }

        // 使用智能分享功能
        ImageShareUtil.shareImageAuto(url, context, new ImageShareUtil.ShareCallback() {
            @Override
            public void onSuccess() {
                sendSuccessResponse(id, "Success");
            }

            @Override
            public void onFailure(String message) {
                sendErrorResponse(id, EXECUTION_FAILED, message);
            }
        });
    }

    /**
     * 处理分享文件到微信的请求
     */
    private void handleShareFileWXRequest(String id, JSONArray params) {
        JSONObject reqData = params.optJSONObject(0);
        if (reqData == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing file parameters");
            return;
        }

        // Values are trimmed first, so a url or fileName made only of spaces counts as missing.
        String url = reqData.optString("url", "").trim();
        String fileName = reqData.optString("fileName", "").trim();

        if (url.isEmpty() || fileName.isEmpty()) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing url or fileName");
            return;
        }

        // Both outcomes of shareFileToWeChat are routed to the same id, in the same way as
        // handleShareImgWXRequest.
        ImageShareUtil.shareFileToWeChat(url, fileName, context,
                new ImageShareUtil.ShareCallback() {
                    @Override
                    public void onSuccess() {
                        sendSuccessResponse(id, "Success");
                    }

                    @Override
                    public void onFailure(String message) {
                        sendErrorResponse(id, EXECUTION_FAILED, message);
                    }
                });
    }

    /**
     * 处理Toast请求
     */
    private void handleToastRequest(String id, JSONArray params) {
        // Any element at index 0 is shown as its string form; only an empty array is rejected
        // here.
        String message = params.optString(0, null);
        if (message == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Missing toast message");
            return;
        }

        // Posting makes the toast on the main thread, whatever thread handleWebRequest was called
        // on. The success answer is sent only after show() returns without throwing.
        context.runOnUiThread(() -> {
            try {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                sendSuccessResponse(id, "Toast displayed successfully");
            } catch (Exception e) {
                Log.e(TAG, "Failed to display toast: " + e.getMessage(), e);
                sendErrorResponse(id, EXECUTION_FAILED, "Failed to display toast");
            }
        });
    }

    /**
     * 处理打开微信小程序请求
     */
    private void handleOpenWxMiniProgramRequest(String id, JSONArray params) throws JSONException {
        // params cannot be null here because handleWebRequest has already checked it, so this test
        // in effect catches data=[]. getJSONObject and getString throw if the element is not an
        // object or has no path.
        if (params == null || params.length() == 0) {
            sendErrorResponse(id, INVALID_PARAMETERS, "openWxMiniProgram: Missing data");
            return;
        }
        JSONObject launchData = params.getJSONObject(0);
        String path = launchData.getString("path");
        JSONObject paramsObject = launchData.optJSONObject("params");
        
        // 如果存在params参数，将其转换成&key=value的形式拼接到path后面
        if (paramsObject != null && paramsObject.length() > 0) {
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.append("?");
            
            boolean first = true;
            Iterator<String> keys = paramsObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!first) {
                    pathBuilder.append("&");
                }
                try {
                    // getString turns non-string values into text, so the number 5 becomes "5".
                    // The catch below runs only if URLEncoder throws, and then the raw value is
                    // appended.
                    String value = paramsObject.getString(key);
                    // 对参数值进行URL编码，避免中文等特殊字符出现乱码
                    pathBuilder.append(key).append("=").append(
                        URLEncoder.encode(value, "UTF-8")
                    );
                } catch (Exception e) {
                    // 如果编码失败，使用原始值
                    String value = paramsObject.getString(key);
                    pathBuilder.append(key).append("=").append(value);
                }
                first = false;
            }
            path = pathBuilder.toString();
        }
        
        Log.d(TAG, "openWxMiniProgram path: " + path);

        // The same pick and resolve steps as for sharing. A null userName means "未配置该小程序" has
        // already been sent.
        String userName = MiniProgramUserName.pick(launchData.optString("userName", ""), launchData.optString("appid", ""));
        userName = resolveMiniProgramUserNameOrFail(id, userName);
        if (userName == null) return;
        // On success the data is null. Android's JSONObject.put with a null value removes the key,
        // so the page receives {"status":0} with no data field.
        boolean result = weChatSharing.openMiniProgram(userName, path );
        if (result) {
            sendSuccessResponse(id, null);
        } else {
            sendErrorResponse(id, EXECUTION_FAILED, "发送请求失败，请确认已安装微信且已授权拉起小程序");
        }
    }

    /**
     * 用 {@link MiniProgramUserName#resolve} 将 appid 映射为小程序 userName。
     *
     * @return 非空 userName；未配置时提示并返回 null
     */
    private String resolveMiniProgramUserNameOrFail(String id, String userName) {
        // Both null and empty results count as not configured. The user gets a toast and the page
        // gets EXECUTION_FAILED. The log line prints the unresolved input next to the result.
        String resolved = MiniProgramUserName.resolve(userName);
        Log.d("MiniProgram", "resolve appid=" + userName + " userName=" + (resolved != null ? resolved : ""));
        if (resolved == null || resolved.isEmpty()) {
            Toast.makeText(context, "未配置该小程序", Toast.LENGTH_SHORT).show();
            sendErrorResponse(id, EXECUTION_FAILED, "未配置该小程序");
            return null;
        }
        return resolved;
    }

    /**
     * 处理微信支付请求
     */
    private void handleWechatPayRequest(String id, JSONArray params) {
        // Validation runs in order: a non-empty array, then an object at index 0, then WeChat
        // installed. Each failing step answers and returns before a PayReq is built.
        if (params == null || params.length() == 0) {
            sendErrorResponse(id, INVALID_PARAMETERS, "wechatPay: Missing pay params");
            return;
        }

        JSONObject payParams = params.optJSONObject(0);
        if (payParams == null) {
            sendErrorResponse(id, INVALID_PARAMETERS, "wechatPay: Invalid pay params");
            return;
        }

        if (!weChatSharing.isWeChatInstalled()) {
            sendErrorResponse(id, EXECUTION_FAILED, "请先安装微信客户端");
            return;
        }

        try {
            PayReq request = new PayReq();
            // optString gives "" for missing keys, so the isEmpty tests below are what catch
            // absent fields. Only package has a default, "Sign=WXPay", and it is not among the
            // required fields. extData is always the fixed string "app data".
            request.appId = payParams.optString("appid");
            request.partnerId = payParams.optString("partnerid");
            request.prepayId = payParams.optString("prepayid");
            request.nonceStr = payParams.optString("noncestr");
            request.timeStamp = payParams.optString("timestamp");
            request.packageValue = payParams.optString("package", "Sign=WXPay");
            request.sign = payParams.optString("sign");
            request.extData = "app data";

            if (request.appId == null || request.appId.isEmpty()
                    || request.partnerId == null || request.partnerId.isEmpty()
                    || request.prepayId == null || request.prepayId.isEmpty()
                    || request.nonceStr == null || request.nonceStr.isEmpty()
                    || request.timeStamp == null || request.timeStamp.isEmpty()
                    || request.sign == null || request.sign.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "wechatPay: 缺少必要的支付参数");
                return;
            }

            // The id and WebView are stored in the holder before the request is sent. On success
            // this method sends nothing for id. When sending fails or throws, consumeId is called
            // before the error is sent back.
            WXPayCallbackHolder.set(id, mWebView);
            boolean result = weChatSharing.sendPayReq(request);
            if (!result) {
                WXPayCallbackHolder.consumeId();
                sendErrorResponse(id, EXECUTION_FAILED, "调起微信支付失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "wechatPay error: " + e.getMessage(), e);
            WXPayCallbackHolder.consumeId();
            sendErrorResponse(id, SYSTEM_ERROR, "wechatPay: " + e.getMessage());
        }
    }

    /**
     * 处理读取剪切板请求
     */
    private void handleReadTextRequest(String id) {
        // Runs on the UI thread and reads only the first clip item's text. An empty clipboard, a
        // missing item and an empty string all give RESPONSE_FAILED "empty". For example,
        // clipboard text "abc" is answered with {"status":0,"data":{"text":"abc"}}.
        context.runOnUiThread(() -> {
            try {
                ClipboardManager clipboard = (ClipboardManager) 
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
                String textContent = "";
                
                if (clipboard != null && clipboard.hasPrimaryClip()) {
                    ClipData clip = clipboard.getPrimaryClip();
                    if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0) != null 
                        && clip.getItemAt(0).getText() != null) {
                        textContent = clip.getItemAt(0).getText().toString();
                    }
                }
                
                // null/空从 status=5 体现；有内容则返回对象
                if (textContent.isEmpty()) {
                    sendErrorResponse(id, RESPONSE_FAILED, "empty");
                    return;
                }
                JSONObject responseObj = new JSONObject();
                responseObj.put("text", textContent);
                sendSuccessResponse(id, responseObj);
            } catch (Exception e) {
                // Reading errors also use RESPONSE_FAILED, with the message "read failed" so they
                // can be told apart from "empty".
                Log.e(TAG, "readText: Error reading clipboard: " + e.getMessage(), e);
                sendErrorResponse(id, RESPONSE_FAILED, "read failed");
            }
        });
    }

    /**
     * 处理复制文本请求
     */
    private void handleCopyTextRequest(String id, JSONArray params) {
        // No path in this method sends a response to the page; success and every failure are only
        // logged.
        if (params == null || params.length() == 0) {
            Log.e(TAG, "copyText: Missing data");
            return;
        }

        try {
            // 根据数据类型输出文本
            String textToCopy = convertToText(params.get(0));
            
            // An empty string, such as from [""], copies nothing and leaves the clipboard as it
            // was.
            if (textToCopy == null || textToCopy.isEmpty()) {
                Log.e(TAG, "copyText: Converted text is empty");
                return;
            }
            
            // The clipboard is set on the UI thread. textToCopy is effectively final, which the
            // lambda requires.
            context.runOnUiThread(() -> {
                ClipboardManager clipboard = (ClipboardManager) 
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // "text" is the clip label; only the plain text is stored.
                    ClipData clip = ClipData.newPlainText("text", textToCopy);
                    clipboard.setPrimaryClip(clip);
                    Log.d(TAG, "copyText: Text copied successfully");
                } else {
                    Log.e(TAG, "copyText: ClipboardManager is null");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "copyText: Error copying text: " + e.getMessage(), e);
        }
    }
    
    /**
     * 将数据转换为文本格式
     * 支持 JSON 对象、数组、字符串、数字、布尔值
     */
    private String convertToText(Object data) {
        // Checks types in a fixed order: null, String, Number, Boolean, JSON types, Map or
        // Collection, then toString. A JSON null element arrives as JSONObject.NULL, matches none
        // of the typed branches, and ends as the text "null" from toString.
        if (data == null) {
            return "";
        }
        
        // 如果已经是字符串，直接返回
        if (data instanceof String) {
            return (String) data;
        }
        
        // 如果是数字，转换为字符串
        if (data instanceof Number) {
            return String.valueOf(data);
        }
        
        // 如果是布尔值，转换为字符串
        if (data instanceof Boolean) {
            return String.valueOf(data);
        }
        
        // 如果是 JSON 对象或数组，转换为 JSON 字符串
        if (data instanceof JSONObject || data instanceof JSONArray) {
            try {
                return data.toString();
            } catch (Exception e) {
                Log.e(TAG, "convertToText: Error converting JSON to string: " + e.getMessage());
                return "";
            }
        }
        
        // 尝试转换为 JSON 字符串
        try {
            // A Map becomes JSON object text and any Collection becomes JSON array text. If
            // building either throws, the value falls through to plain toString below.
            if (data instanceof Map) {
                JSONObject jsonObj = new JSONObject((Map<?, ?>) data);
                return jsonObj.toString();
            }
            if (data instanceof List || data instanceof Collection) {
                JSONArray jsonArray = new JSONArray((Collection<?>) data);
                return jsonArray.toString();
            }
        } catch (Exception e) {
            Log.d(TAG, "convertToText: Could not convert to JSON, using toString: " + e.getMessage());
        }
        
        // 最后尝试使用 toString 方法
        try {
            return data.toString();
        } catch (Exception e) {
            Log.e(TAG, "convertToText: Error converting to string: " + e.getMessage());
            return "";
        }
    }

    // 处理蓝牙扫描请求
    private void handleBtScanRequest(String id) {
        // Without permission, the id is parked in pendingBtScanId and the scan waits for the
        // dialog result. Android 12 (S) and above ask for BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
        // fine location; older versions ask only for fine location.
        if(!btPrintManager.hasBluetoothPermission()) {
            this.pendingBtScanId = id;
            String[] permissions;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions = new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION
                };
            } else {
                permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            }
            ActivityCompat.requestPermissions(context, permissions, REQUEST_CODE_BT_PERMISSIONS);
            return;
        }
        doScanBluetooth(id);
    }

    /**
     * 处理蓝牙权限请求结果
     * @return true表示已处理蓝牙权限回调，false表示不是蓝牙权限回调
     */
    public boolean handleBtPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returns false for other request codes so the activity can handle them itself. For this
        // code it always returns true, even when no scan is pending.
        if (requestCode != REQUEST_CODE_BT_PERMISSIONS) return false;
        
        // An empty grantResults array, as when the dialog is dismissed, counts as not granted. One
        // denial in, for example, [GRANTED, DENIED] also makes allGranted false.
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) { allGranted = false; break; }
        }
        Log.d(TAG, "handleBtPermissionsResult allGranted=" + allGranted);
        
        if (allGranted && pendingBtScanId != null) {
            // The id is copied and the field cleared before scanning, so a later btScan can park
            // its own id.
            String scanId = pendingBtScanId;
            pendingBtScanId = null;
            doScanBluetooth(scanId);
        } else if (!allGranted && pendingBtScanId != null) {
            // pendingBtScanId is read for the error before it is cleared, so the denial reaches
            // the waiting request.
            sendErrorResponse(pendingBtScanId, EXECUTION_FAILED, "蓝牙权限被拒绝，请在设置中手动授权");
            pendingBtScanId = null;
        }
        return true;
    }

    private void doScanBluetooth(String id) {
        // A success response is sent every time onDevicesFound runs; onScanFinished sends nothing.
        // Each device becomes {name, mac, rssi}, with a null name sent as "".
        btPrintManager.scanDevices(new BluetoothPrintManager.ScanCallback() {
            @Override
            public void onDevicesFound(List<BluetoothPrintManager.BtDevice> devices) {
                try {
                    JSONArray deviceArray = new JSONArray();
                    for (BluetoothPrintManager.BtDevice device : devices) {
                        JSONObject deviceObj = new JSONObject();
                        deviceObj.put("name", device.name != null ? device.name : "");
                        deviceObj.put("mac", device.mac);
                        deviceObj.put("rssi", device.rssi);
                        deviceArray.put(deviceObj);
                    }
                    JSONObject responseData = new JSONObject();
                    responseData.put("devices", deviceArray);
                    sendSuccessResponse(id, responseData);
                } catch (JSONException e) {
                    // If building the JSON fails, only a log entry is written and the page gets no
                    // answer for this batch.
                    Log.e(TAG, "btScan response error", e);
                }
            }

            @Override
            public void onScanFinished() {
                Log.d(TAG, "btScan: scan finished");
            }

            @Override
            public void onScanError(String error) {
                sendErrorResponse(id, EXECUTION_FAILED, error);
            }
        });
    }

    // 处理蓝牙连接请求
    private void handleBtConnectRequest(String id, JSONArray params) {
        // The address comes from mac or, if that is empty, from uuid. The category, default
        // "receipt", goes through JolimarkFrame.normalizeBtCategory. "needle" goes to
        // jolimarkPrintManager, "label" to labelPrintManager, and any other value to
        // btPrintManager. Each success echoes the connected mac, name and category.
        try {
            JSONObject reqData = params.getJSONObject(0);
            String mac = reqData.optString("mac", "");
            if (mac.isEmpty()) {
                mac = reqData.optString("uuid", "");
            }
            if (mac.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Missing mac address");
                return;
            }
            String category = JolimarkFrame.normalizeBtCategory(reqData.optString("category", "receipt"));
            if ("needle".equals(category)) {
                jolimarkPrintManager.connect(mac, new JolimarkBtPrintManager.ConnectCallback() {
                    @Override
                    public void onConnected(String connectedMac, String name) {
                        try {
                            JSONObject responseData = new JSONObject();
                            responseData.put("mac", connectedMac);
                            responseData.put("name", name != null ? name : "");
                            responseData.put("category", "needle");
                            sendSuccessResponse(id, responseData);
                        } catch (JSONException e) {
                            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        sendErrorResponse(id, EXECUTION_FAILED, error);
                    }
                });
                return;
            }
            if ("label".equals(category)) {
                labelPrintManager.connect(mac, new LabelBluetoothPrintManager.ConnectCallback() {
                    @Override
                    public void onConnected(String connectedMac, String name) {
                        try {
                            JSONObject responseData = new JSONObject();
                            responseData.put("mac", connectedMac);
                            responseData.put("name", name != null ? name : "");
                            responseData.put("category", "label");
                            sendSuccessResponse(id, responseData);
                        } catch (JSONException e) {
                            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        sendErrorResponse(id, EXECUTION_FAILED, error);
                    }
                });
                return;
            }
            btPrintManager.connect(mac, new BluetoothPrintManager.ConnectCallback() {
                @Override
                public void onConnected(String connectedMac, String name) {
                    try {
                        JSONObject responseData = new JSONObject();
                        responseData.put("mac", connectedMac);
                        responseData.put("name", name != null ? name : "");
                        responseData.put("category", "receipt");
                        sendSuccessResponse(id, responseData);
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        } catch (JSONException e) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    // 处理断开蓝牙请求
    private void handleBtDisconnectRequest(String id, JSONArray params) {
        // Only the exact raw value "all" disconnects all three managers, and it is checked before
        // normalization. A missing body, or one that cannot be parsed, also means all.
        String category = "all";
        try {
            if (params != null && params.length() > 0) {
                JSONObject reqData = params.getJSONObject(0);
                category = reqData.optString("category", "all");
            }
        } catch (JSONException e) {
            // 参数解析失败时断开全部
        }
        if ("all".equals(category)) {
            btPrintManager.disconnect();
            labelPrintManager.disconnect();
            jolimarkPrintManager.disconnect();
        } else {
            String normalized = JolimarkFrame.normalizeBtCategory(category);
            if ("label".equals(normalized)) {
                labelPrintManager.disconnect();
            } else if ("needle".equals(normalized)) {
                jolimarkPrintManager.disconnect();
            } else {
                btPrintManager.disconnect();
            }
        }
        // The answer is always {"connected":false}, whatever was connected before and whichever
        // category was named.
        try {
            JSONObject responseData = new JSONObject();
            responseData.put("connected", false);
            sendSuccessResponse(id, responseData);
        } catch (JSONException e) {
            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
        }
    }

    // 处理蓝牙状态查询
    private void handleBtStatusRequest(String id) {
        // Builds one object per printer kind. The "needle" and "jolimark" keys hold the same
        // object, and the top-level connected, mac and name repeat the receipt values. A null mac
        // or name is sent as "".
        try {
            JSONObject responseData = new JSONObject();
            responseData.put("connected", btPrintManager.isConnected());
            responseData.put("mac", btPrintManager.getConnectedMac() != null ? btPrintManager.getConnectedMac() : "");
            responseData.put("name", btPrintManager.getConnectedName() != null ? btPrintManager.getConnectedName() : "");
            
            JSONObject labelData = new JSONObject();
            labelData.put("connected", labelPrintManager.isConnected());
            labelData.put("mac", labelPrintManager.getConnectedMac() != null ? labelPrintManager.getConnectedMac() : "");
            labelData.put("name", labelPrintManager.getConnectedName() != null ? labelPrintManager.getConnectedName() : "");
            
            JSONObject needleData = new JSONObject();
            needleData.put("connected", jolimarkPrintManager.isConnected());
            needleData.put("mac", jolimarkPrintManager.getConnectedMac() != null ? jolimarkPrintManager.getConnectedMac() : "");
            needleData.put("name", jolimarkPrintManager.getConnectedName() != null ? jolimarkPrintManager.getConnectedName() : "");
            
            JSONObject responseDetailed = new JSONObject();
            responseDetailed.put("receipt", responseData);
            responseDetailed.put("label", labelData);
            responseDetailed.put("needle", needleData);
            responseDetailed.put("jolimark", needleData);
            responseDetailed.put("connected", btPrintManager.isConnected());
            responseDetailed.put("mac", btPrintManager.getConnectedMac() != null ? btPrintManager.getConnectedMac() : "");
            responseDetailed.put("name", btPrintManager.getConnectedName() != null ? btPrintManager.getConnectedName() : "");
            
            sendSuccessResponse(id, responseDetailed);
        } catch (JSONException e) {
            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
        }
    }

    // 处理蓝牙打印请求（热敏小票，body.image为base64）
    private void handleBtPrintRequest(String id, JSONArray params) {
        try {
            JSONObject reqData = params.getJSONObject(0);
            // The base64 string goes to the manager unchanged; no data: prefix is stripped on this
            // path.
            String imageBase64 = reqData.optString("image", "");
            if (imageBase64.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Missing image data");
                return;
            }
            // The receipt print is submitted through the static
            // LabelBluetoothPrintManager.runOnPrintQueue, not called directly on this thread.
            LabelBluetoothPrintManager.runOnPrintQueue(() -> {
                btPrintManager.printBase64Image(imageBase64, new BluetoothPrintManager.PrintCallback() {
                    @Override
                    public void onSuccess() {
                        try {
                            JSONObject responseData = new JSONObject().put("printed", true);
                            sendSuccessResponse(id, responseData);
                        } catch (JSONException e) {
                            sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        sendErrorResponse(id, EXECUTION_FAILED, error);
                    }
                });
            });
        } catch (JSONException e) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    // 处理蓝牙测试打印请求（针式打印 HTML 测试页，其余打印小票测试页）
    private void handleBtTestPrintRequest(String id, JSONArray params) {
        // The category defaults to "receipt" when data is empty or the first element is not an
        // object.
        String category = "receipt";
        if (params != null && params.length() > 0) {
            try {
                JSONObject reqData = params.getJSONObject(0);
                category = reqData.optString("category", "receipt");
            } catch (JSONException e) {
                // 用默认 receipt
            }
        }
        if ("needle".equals(JolimarkFrame.normalizeBtCategory(category))) {
            // The needle test page is HTML built here, with the current time in the format
            // yyyy-MM-dd HH:mm:ss. It is sent to jolimarkPrintManager with an empty mac and one
            // copy, without going through the print queue.
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            String html = "<html><body><p style=\"text-align:center;\"><label style=\"font-size:24px;font-weight:bold;\">映美针式测试</label></p>"
                    + "<p><label>打印时间：" + now + "</label></p><hr style=\"print-char:-;\"><p><label>蓝牙连接成功</label></p></body></html>";
            jolimarkPrintManager.printHtml("", html, 1, new JolimarkBtPrintManager.PrintCallback() {
                @Override
                public void onSuccess() {
                    try {
                        sendSuccessResponse(id, new JSONObject().put("printed", true));
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
            return;
        }
        // Every category that does not normalize to needle, label included, prints the receipt
        // test page through the shared print queue.
        LabelBluetoothPrintManager.runOnPrintQueue(() -> {
            btPrintManager.printTestPage(new BluetoothPrintManager.PrintCallback() {
                @Override
                public void onSuccess() {
                    try {
                        JSONObject responseData = new JSONObject().put("printed", true);
                        sendSuccessResponse(id, responseData);
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        });
    }

    // 处理标签打印请求（标签打印机，body为JSONObject）
    private void handleBtLabelPrintRequest(String id, JSONArray params) {
        try {
            // The whole first element is passed to printLabels as it is; its fields are read by
            // the label manager, not here.
            JSONObject body = params.getJSONObject(0);
            labelPrintManager.printLabels(body, new LabelBluetoothPrintManager.PrintCallback() {
                @Override
                public void onSuccess() {
                    try {
                        JSONObject responseData = new JSONObject().put("printed", true);
                        sendSuccessResponse(id, responseData);
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }
                @Override
                public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        } catch (JSONException e) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    // 处理标签测试打印请求（不支持：由调用方通过 btLabelPrint 传入测试 payload）
    private void handleBtLabelTestPrintRequest(String id) {
        // Always refuses. A label test must be sent as a normal btLabelPrint request with a test
        // body.
        sendErrorResponse(id, INVALID_PARAMETERS, "请使用 btLabelPrint 并传入测试 payload");
    }

    /**
     * 处理映美打印 HTML（method: btPrintJolimarkHtml）。
     * body: { "mac"（可选）, "html", "copies"（可选，默认1）}
     */
    private void handleBtPrintJolimarkHtmlRequest(String id, JSONArray params) {
        // mac defaults to "" and copies to 1 when absent. Both are passed to printHtml unchanged;
        // only empty html is rejected here.
        try {
            JSONObject reqData = params.getJSONObject(0);
            String mac = reqData.optString("mac", "");
            String htmlContent = reqData.optString("html", "");
            int copies = reqData.optInt("copies", 1);
            if (htmlContent.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Missing html content");
                return;
            }
            jolimarkPrintManager.printHtml(mac, htmlContent, copies, new JolimarkBtPrintManager.PrintCallback() {
                @Override
                public void onSuccess() {
                    try {
                        JSONObject responseData = new JSONObject().put("printed", true);
                        sendSuccessResponse(id, responseData);
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        } catch (JSONException e) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    /**
     * 打印前端已生成的 PNG 图片（base64）。
     * body: { "mac"（可选）, "image": base64，可带 data URL 前缀, "copies"（可选，默认1） }
     */
    private void handleBtPrintJolimarkImageRequest(String id, JSONArray params) {
        try {
            JSONObject reqData = params.getJSONObject(0);
            String mac = reqData.optString("mac", "");
            String imageContent = reqData.optString("image", "");
            int copies = reqData.optInt("copies", 1);
            if (imageContent.isEmpty()) {
                sendErrorResponse(id, INVALID_PARAMETERS, "Missing image content");
                return;
            }
            // 兼容 data:image/png;base64, 前缀
            String b64 = imageContent;
            int commaIdx = imageContent.indexOf(',');
            if (imageContent.startsWith("data:") && commaIdx >= 0) {
                b64 = imageContent.substring(commaIdx + 1);
            }
            byte[] imageData;
            try {
                // Base64.DEFAULT decoding throws IllegalArgumentException on bad input such as
                // wrong padding, and that is answered as INVALID_PARAMETERS.
                imageData = Base64.decode(b64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                sendErrorResponse(id, INVALID_PARAMETERS, "图片数据解析失败");
                return;
            }
            jolimarkPrintManager.printPng(mac, imageData, copies, new JolimarkBtPrintManager.PrintCallback() {
                @Override
                public void onSuccess() {
                    try {
                        JSONObject responseData = new JSONObject().put("printed", true);
                        sendSuccessResponse(id, responseData);
                    } catch (JSONException e) {
                        sendErrorResponse(id, SYSTEM_ERROR, e.getMessage());
                    }
                }

                @Override
                public void onFailed(String error) {
                    sendErrorResponse(id, EXECUTION_FAILED, error);
                }
            });
        } catch (JSONException e) {
            sendErrorResponse(id, INVALID_PARAMETERS, "Invalid params: " + e.getMessage());
        }
    }

    /**
     * data can be a String, a JSONObject or null; a null data is left out of the JSON. If put
     * throws, for example on a non-finite number, the page gets RESPONSE_FAILED instead.
     */
    private void sendSuccessResponse(String id, Object data) {
        JSONObject response = new JSONObject();
        try {
            response.put("status", 0);
            response.put("data", data);
        } catch (JSONException e) {
            // 如果创建success响应失败，发送响应失败错误
            Log.e(TAG, "Failed to create success response: " + e.getMessage(), e);
            sendErrorResponse(id, RESPONSE_FAILED, "Failed to create success response");
            return;
        }
        respondToWeb(id, response.toString());
    }

    /**
     * If a put throws, the partly built object is still sent, so the page always gets some
     * callback for id. This method does not call itself again.
     */
    private void sendErrorResponse(String id, int status, String error) {
        JSONObject response = new JSONObject();
        try {
            response.put("status", status);
            response.put("error", error);
        } catch (JSONException e) {
            // 如果创建error响应也失败，记录日志但不再递归调用
            Log.e(TAG, "Failed to create error response: " + e.getMessage(), e);
        }
        respondToWeb(id, response.toString());
    }

    /**
     * A data value of null arrives as the text "null" and is rejected like a missing one. Valid
     * JSON that is not an array, such as {"a":1}, fails new JSONArray and also returns null.
     */
    private JSONArray parseData(String data) {
        if (data == null || "null".equals(data)) {
            return null;
        }
        try {
            return new JSONArray(data);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse data: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * JSONObject.quote makes the id a JS string literal with quotes and backslashes escaped. The
     * response is inserted unquoted because it is already JSON text. For example, id 7 gives
     * javascript:XBC.callback("7", {"status":0,...}).
     */
    private void respondToWeb(String id, String response) {
        // id 来自请求 URL，作为 JS 字符串字面量转义后再拼入脚本
        String script = String.format("javascript:XBC.callback(%s, %s)", JSONObject.quote(String.valueOf(id)), response);
        // loadUrl is posted to the UI thread because callers reach here from callbacks on any
        // thread.
        context.runOnUiThread(() -> mWebView.loadUrl(script));
    }
}
