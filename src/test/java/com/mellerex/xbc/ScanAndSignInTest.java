/*
 * Sends qrcode and phoneAuth as the page would and answers the activity's side effects by hand.
 * The permission dialog is answered through Page.answerPermissions and the scan screen through the
 * shadow activity's receiveResult. The three qrcode requests share one activity and run in order.
 * The camera grant made for the second carries into the third, which starts the scan screen with
 * no new permission answer.
 */
package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.zxing.client.android.Intents;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** B4 qrcode and B5 phoneAuth, sent as the page sends them. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndSignInTest {
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    @Test
    public void scanAsksForTheCameraThenAnswersWithTheScreensResult() throws Exception {
        Page page = new Page();
        String denied = page.send("qrcode");
        // The activity asks for the camera with request code 1003, and each answer below must
        // carry the same code.
        assertEquals(1003, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        page.answerPermissions(1003, CAMERA, PackageManager.PERMISSION_DENIED);
        // A denied camera permission answers the pending request with status 4.
        assertEquals(4, page.reply(denied).getInt("status"));

        String id = page.send("qrcode");
        // The grant is recorded in the application before the answer is dispatched, so the later
        // qrcode request also finds the camera allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        page.answerPermissions(1003, CAMERA, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult scan = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(CustomCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // Building the capture screen from the started intent checks that it can start; the reply
        // itself comes from receiveResult below.
        Robolectric.buildActivity(CustomCaptureActivity.class, scan.intent).setup();
        shadowOf(page.activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "ORDER-42"));
        JSONObject reply = page.reply(id);
        assertEquals(0, reply.getInt("status"));
        // The scanned text comes back as the plain data string.
        assertEquals("ORDER-42", reply.getString("data"));

        String cancelled = page.send("qrcode");
        scan = shadowOf(page.activity).getNextStartedActivityForResult();
        // A cancelled scan with no result intent also answers status 4.
        shadowOf(page.activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4, page.reply(cancelled).getInt("status"));
    }

    @Test
    public void phoneAuthIsRefusedByTheSignInStandIn() throws Exception {
        Page page = new Page();
        JSONObject reply = page.reply(page.send("phoneAuth"));
        assertEquals(4, reply.getInt("status"));
        // The refusal code appears in brackets inside the error text.
        assertTrue(reply.getString("error"), reply.getString("error").contains("[" + PhoneNumberAuthHelper.REFUSED_CODE + "]"));
        // the rounded logo was built from R.drawable.logo
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthManager")) {
            // Log entries under the PhoneAuthManager tag must not carry the rounded-logo failure
            // message.
            assertFalse(item.msg, item.msg.contains("圆角 logo 创建失败"));
        }
    }
}
