package com.mellerex.xbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import com.mellerex.xbc.wxapi.WXEntryActivity;
import com.mellerex.xbc.wxapi.WXPayCallbackHolder;
import com.mellerex.xbc.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** B13: mini-programs, cards and payment handed to the WeChat SDK, with WeChat's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeChatTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebServer server;
    private Page page;

    @Before
    public void start() throws Exception {
        // A 600 by 400 single-colour PNG served as the card thumbnail.
        server = new WebServer().putImage("/thumb.png", 600, 400, Color.RED);
        page = new Page();
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    private JSONObject payParams() throws Exception {
        return new JSONObject().put("appid", "wxapp").put("partnerid", "1900").put("prepayid", "wx201")
                .put("noncestr", "n0nce").put("timestamp", "1700000000").put("sign", "SIGN");
    }

    private Intent nextToWeChat() {
        page.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Requests to WeChat are explicit intents into the com.tencent.mm package.
        assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
        return intent;
    }

    @Test
    public void withoutWeChatPayAndCardsAskForIt() throws Exception {
        JSONObject pay = page.reply(page.send("wechatPay", payParams()));
        assertEquals(4, pay.getInt("status"));
        assertEquals("请先安装微信客户端", pay.getString("error"));
        // The card command gives no checked reply here. Without WeChat, only the install-prompt
        // toast is checked.
        page.send("shareToWXMiniProgram", new JSONObject().put("userName", "gh_abc").put("path", "p").put("title", "t").put("img", server.url("/thumb.png")));
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast());
        JSONObject open = page.reply(page.send("openWxMiniProgram", new JSONObject().put("appid", "gh_shop").put("path", "p")));
        assertEquals(4, open.getInt("status"));
        assertEquals("发送请求失败，请确认已安装微信且已授权拉起小程序", open.getString("error"));
    }

    @Test
    public void miniProgramLaunchCarriesThePathWithEncodedParams() throws Exception {
        WeChatStandIn.install(app);
        JSONObject req = new JSONObject().put("appid", "gh_shop").put("path", "pages/item")
                .put("params", new JSONObject().put("name", "苹 果"));
        JSONObject reply = page.reply(page.send("openWxMiniProgram", req));
        assertEquals(0, reply.getInt("status"));
        // The last recorded query is the launch request. Its first element is the URI and the rest
        // are selection arguments.
        List<String> query = WeChatStandIn.queries.get(WeChatStandIn.queries.size() - 1);
        assertTrue(query.toString(), query.get(0).endsWith("/launchWXMiniprogram"));
        assertTrue(query.toString(), query.contains("gh_shop"));
        // The params are appended to the path as a form-encoded query string. The space becomes +
        // and each character becomes its UTF-8 bytes as %XX escapes.
        assertTrue(query.toString(), query.contains("pages/item?name=%E8%8B%B9+%E6%9E%9C"));
    }

    @Test
    public void aCardIsSharedWithItsDownloadedThumbnail() throws Exception {
        WeChatStandIn.install(app);
        page.send("shareToWXMiniProgram", new JSONObject().put("userName", "gh_abc").put("path", "pages/a")
                .put("title", "新品").put("img", server.url("/thumb.png")));
        // The started intent's extras are decoded back into an SDK send request.
        SendMessageToWX.Req req = new SendMessageToWX.Req(nextToWeChat().getExtras());
        WXMiniProgramObject program = (WXMiniProgramObject) req.message.mediaObject;
        // startsWith is used, so any suffix after the user name or path still passes.
        assertTrue(program.userName, program.userName.startsWith("gh_abc"));
        assertTrue(program.path, program.path.startsWith("pages/a"));
        // The webpage URL is Config.BASE_URL.
        assertEquals(Config.BASE_URL, program.webpageUrl);
        assertEquals("新品", req.message.title);
        assertTrue(req.message.thumbData != null && req.message.thumbData.length > 0);
        // The thumbnail was downloaded from the server and its bytes were attached to the message.
        assertTrue(server.requests.contains("GET /thumb.png"));
    }

    @Test
    public void payIsHandedOverAndItsResultAnswered() throws Exception {
        WeChatStandIn.install(app);
        // An empty sign is rejected with status 3 before anything is sent to WeChat.
        assertEquals(3, page.reply(page.send("wechatPay", payParams().put("sign", ""))).getInt("status"));
        String id = page.send("wechatPay", payParams());
        PayReq req = new PayReq();
        req.fromBundle(nextToWeChat().getExtras());
        assertEquals("wx201", req.prepayId);
        // The package value is the fixed Sign=WXPay.
        assertEquals("Sign=WXPay", req.packageValue);

        // The pay entry activity is built here as WeChat would start it, and its result is
        // delivered directly.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).create().get();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        entry.onResp(resp);
        // Success answers the pending call's id with status 0 and WeChat's errCode in data.
        String answer = "javascript:XBC.callback('" + id + "', {\"status\":0,\"data\":{\"errCode\":0}})";
        page.await(() -> page.loaded.contains(answer));
        assertTrue(entry.isFinishing());

        // the result mapping: cancel is 2, any other failure 1 with WeChat's text or the code
        WXPayCallbackHolder.set("c", page.x5);
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        entry.onResp(resp);
        page.await(() -> page.loaded.contains("javascript:XBC.callback('c', {\"status\":2,\"error\":\"cancel\"})"));
        WXPayCallbackHolder.set("f", page.x5);
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        entry.onResp(resp);
        // ERR_COMM is -1, so the failure text carries errCode=-1 with status 1.
        page.await(() -> page.loaded.contains("javascript:XBC.callback('f', {\"status\":1,\"error\":\"支付失败 errCode=-1\"})"));
    }

    @Test
    public void theShareEntryFinishesOnAResult() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // The finishing flag is cleared after create, so the assertion reflects only what onResp
        // does.
        shadowOf(entry).resetIsFinishing();
        entry.onResp(new SendMessageToWX.Resp());
        assertTrue(entry.isFinishing());
    }
}
