/*
 * Drives WXEntryActivity and WXPayEntryActivity under Robolectric with intents built the way the
 * WeChat SDK builds them, then checks what each activity passes on. Login, mini-program and
 * subscribe-message answers become one broadcast restricted to the app's package with the action
 * package name plus ".weixinshare". Pay answers use ".weixinpay" instead. A mini-program launch
 * request goes to the UzWx.miniToApp callback rather than to a broadcast. startFromWx builds and
 * starts the activity, bundle and showMessage build its payload, and relay checks the activity
 * finished and sent exactly one broadcast.
 */
package com.solvolix.umx.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {

    /**
     * shadowOf(app) records the activities this application starts and the broadcasts it sends;
     * Robolectric resets that record for each test, which is why relay can expect exactly one
     * broadcast.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts cls with the intent that the WeChat app sends, carrying bundle. */
    private Activity startFromWx(Class<? extends Activity> cls, Bundle bundle) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = cls.getName();
        // The app id comes from the manifest meta-data "wx_app_id", read by Util.getAppId.
        args.content = "weixin://sendresp?appid=" + Util.getAppId(app);
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Under Robolectric, send does not launch the activity; the intent is only recorded, so it
        // is taken back here and started by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        // create() runs onCreate, where the activity handles the WeChat payload.
        return Robolectric.buildActivity(cls, intent).create().get();
    }

    private static Bundle bundle(BaseResp resp) {
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields in the form the SDK reads back on the activity's
        // side.
        resp.toBundle(bundle);
        return bundle;
    }

    /** A mini program's message, as WeChat also sends a subscribe-message answer. */
    private static Bundle showMessage(WXMediaMessage message) {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = message;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return bundle;
    }

    /** The one broadcast that cls sent for bundle, after it finished. */
    private Intent relay(Class<? extends Activity> cls, Bundle bundle, String action) {
        // The activity must finish itself after handling the payload.
        assertTrue(startFromWx(cls, bundle).isFinishing());
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        assertEquals(1, all.size());
        Intent sent = all.get(0);
        assertEquals(app.getPackageName() + action, sent.getAction());
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), sent.getPackage());
        return sent;
    }

    @Test
    public void loginResponseBroadcastsCode() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errStr = "ok";
        resp.code = "c0de";
        Intent sent = relay(WXEntryActivity.class, bundle(resp), ".weixinshare");
        // -9 is a default that no real value uses, so a missing extra fails the assertion instead
        // of passing by chance.
        assertEquals(BaseResp.ErrCode.ERR_OK, sent.getIntExtra("errCode", -9));
        assertEquals(ConstantsAPI.COMMAND_SENDAUTH, sent.getIntExtra("type", -9));
        assertEquals("ok", sent.getStringExtra("msg"));
        assertEquals("c0de", sent.getStringExtra("code"));
    }

    @Test
    public void miniProgramResponseBroadcastsExtMsg() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "page=2";
        Intent sent = relay(WXEntryActivity.class, bundle(resp), ".weixinshare");
        assertEquals("page=2", sent.getStringExtra("extMsg"));
    }

    @Test
    public void subscribeResponseBroadcastsItsFields() {
        WXMediaMessage message = new WXMediaMessage();
        // The subscribe-message answer arrives as a query string in messageExt; its fields come
        // back as separate extras, with scene turned into an int (7).
        message.messageExt = "weixin://sendresp?wx_internal_resptype=subscribemessage"
                + "&template_id=t1&action=confirm&openid=o1&reserved=r1&scene=7";
        Intent sent = relay(WXEntryActivity.class, showMessage(message), ".weixinshare");
        assertEquals("t1", sent.getStringExtra("templateId"));
        assertEquals("confirm", sent.getStringExtra("action"));
        assertEquals("o1", sent.getStringExtra("openId"));
        assertEquals("r1", sent.getStringExtra("reserved"));
        assertEquals(7, sent.getIntExtra("scene", -9));
    }

    @Test
    public void miniProgramRequestReachesRegisteredCallbackOnly() {
        final JSONObject[] got = new JSONObject[1];
        // The "id=5" carried in the extend object's extInfo is what the callback receives as
        // app_params.
        Bundle bundle = showMessage(new WXMediaMessage(new WXAppExtendObject("id=5", (String) null)));
        // The callback is registered through the static field, so it stays in place for every
        // later activity until it is reset to null.
        UzWx.miniToApp = new UZModuleContext(app, null) {
            public void success(JSONObject ret, boolean delete) {
                got[0] = ret;
            }

            public void error(JSONObject ret, JSONObject err, boolean delete) {
            }
        };
        startFromWx(WXEntryActivity.class, bundle);
        assertEquals("id=5", got[0].optString("app_params"));

        // With no callback registered, the same request is dropped: it produces no callback and no
        // broadcast.
        UzWx.miniToApp = null;
        startFromWx(WXEntryActivity.class, bundle);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void payResponseBroadcastsErrCode() {
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        // Pay answers go to WXPayEntryActivity and broadcast with the ".weixinpay" suffix.
        assertEquals(BaseResp.ErrCode.ERR_OK,
                relay(WXPayEntryActivity.class, bundle(resp), ".weixinpay").getIntExtra("errCode", -9));
    }
}
