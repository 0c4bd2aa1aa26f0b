/*
 * Wraps a single IWXAPI that is created and registered with the app id at construction. Each
 * method sends one request through it; the launch and payment methods return whether the SDK
 * accepted it. Only the card share needs network work, so it runs on a new thread that downloads
 * and shrinks the thumbnail before sending.
 */
package com.mellerex.xbc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mellerex.hotime.CommonTool;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import net.posprinter.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Hands mini-program launches, mini-program cards and payments to WeChat through its SDK.
 */
public class WeChatMiniProgramSharing {
    private static final String TAG = "WeChatMiniProgram";
    /** Width of a card's thumbnail after scaling; WeChat limits its size. */
    private static final int THUMB_WIDTH = 300;

    private final IWXAPI api;

    public WeChatMiniProgramSharing(Activity activity, String appId) {
        // Passing false turns off the SDK's signature check.
        api = WXAPIFactory.createWXAPI(activity, appId, false);
        api.registerApp(appId);
    }

    public boolean isWeChatInstalled() {
        return api.isWXAppInstalled();
    }

    /**
     * Downloads the card's thumbnail off the UI thread, then hands the card to WeChat's chat share.
     * A thumbnail that cannot be fetched leaves thumbData null; WeChat's SDK refuses such a card, so it
     * is not sent.
     */
    public void shareMiniProgram(String userName, String path, String webPageUrl, String title,
                                 String description, String imageUrl, int miniprogramType) {
        new Thread(() -> {
            WXMiniProgramObject program = new WXMiniProgramObject();
            program.webpageUrl = webPageUrl;
            program.miniprogramType = miniprogramType;
            program.userName = userName;
            program.path = path;
            WXMediaMessage message = new WXMediaMessage(program);
            message.title = title;
            message.description = description;
            message.thumbData = downloadThumbnail(imageUrl);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction only needs to differ between requests, so the current time in
            // milliseconds is appended.
            req.transaction = "miniProgram" + System.currentTimeMillis();
            req.message = message;
            // WXSceneSession sends the card to a chat rather than to Moments or favourites.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            // The sendReq result is only logged, because the share runs asynchronously and has no
            // way to return it to the caller.
            XbcLog.d(TAG, "share mini-program " + userName + " sent=" + api.sendReq(req));
        }).start();
    }

    public boolean openMiniProgram(String userName, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        // Always opens the release build, whatever type a shared card uses.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // The installation check comes first, so no request is sent when WeChat is missing.
        return isWeChatInstalled() && api.sendReq(req);
    }

    public boolean sendPayReq(PayReq req) {
        return api.sendReq(req);
    }

    private static byte[] downloadThumbnail(String imageUrl) {
        // Any failure, such as a malformed URL or a network error, is logged and gives null.
        try (InputStream in = new URL(imageUrl).openStream()) {
            byte[] data = CommonTool.readFully(in);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The thumbnail is scaled to 300 dots wide and compressed as JPEG at quality 85 to
            // keep the data small.
            ImageUtils.scaleToWidth(bitmap, THUMB_WIDTH).compress(Bitmap.CompressFormat.JPEG, 85, out);
            return out.toByteArray();
        } catch (Exception e) {
            XbcLog.w(TAG, "thumbnail " + imageUrl + ": " + e.getMessage());
            return null;
        }
    }
}
