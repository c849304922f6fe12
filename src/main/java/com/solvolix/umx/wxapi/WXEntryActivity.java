/*
 * Receives callbacks from the WeChat OpenSDK and relays them inside the app. onCreate and
 * onNewIntent both hand the incoming intent to an IWXAPI built from the app id Util supplies, and
 * the SDK then calls onReq or onResp. onReq forwards a mini-program's extInfo to UzWx.miniToApp
 * when that callback is set. onResp packs the response fields into a broadcast limited to this
 * package and then finishes the activity.
 */
package com.solvolix.umx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWx.UzWx;
import com.uzmap.pkg.uzmodules.uzWx.utils.Util;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Tim","=========onCreate============");
        String appId = Util.getAppId(getApplicationContext());
        // The third argument false turns off the SDK's signature check for this instance.
        api = WXAPIFactory.createWXAPI(this,appId,false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("Tim","=========onNewIntent============");
        // setIntent keeps getIntent() in step with the newest launch before the SDK parses it.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        Log.e("Tim","=========onReq============");

        if(null!=req){
            try {
                // The casts assume a ShowMessageFromWX request carrying a WXAppExtendObject. Any
                // other request type throws here, and the empty catch drops it without effect, as
                // it also does for a JSON error.
                ShowMessageFromWX.Req rq = (ShowMessageFromWX.Req)req;
                if(null!=rq){
                    WXMediaMessage wxMsg = rq.message;
                    WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;
                    String extInfo = obj.extInfo;
                    JSONObject ret = new JSONObject();
                    ret.put("app_params", extInfo);
                    if(UzWx.miniToApp!=null){
                        UzWx.miniToApp.success(ret,false);
                    }
                }
            }catch (Exception e){
            }
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.e("Tim","=========onResp============");
        String result = "";
        Intent intent = new Intent();

        // errCode, type and msg are always sent; the branches below add extras only for auth,
        // mini-program launch and subscribe-message responses, each after a cast to its matching
        // response class.
        intent.putExtra("errCode", resp.errCode);
        intent.putExtra("type", resp.getType());
        intent.putExtra("msg",resp.errStr);
        if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH){//授权请求的回调
            intent.putExtra("code", ((SendAuth.Resp) resp).code);
        }else if(resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM){
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) resp;
            String extraData =launchMiniProResp.extMsg; //对应小程序组件 <button open-type="launchApp"> 中的 app-parameter 属性
            intent.putExtra("extMsg", extraData);
        }else if(resp.getType() ==ConstantsAPI.COMMAND_SUBSCRIBE_MESSAGE ){
                SubscribeMessage.Resp subscribeMsgResp = (SubscribeMessage.Resp) resp;
                intent.putExtra("templateId",subscribeMsgResp.templateID);
                intent.putExtra("action",subscribeMsgResp.action);
                intent.putExtra("openId",subscribeMsgResp.openId);
                intent.putExtra("reserved",subscribeMsgResp.reserved);
                intent.putExtra("scene",subscribeMsgResp.scene);
        }
        // The action is the package name plus ".weixinshare", so a package a.b broadcasts
        // a.b.weixinshare; setPackage keeps delivery inside this app.
        intent.setAction(getPackageName()+".weixinshare");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        // The switch only picks a log text; result is not sent anywhere.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "发送成功";
                Log.v(TAG, result);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "发送取消";
                Log.v(TAG, result);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "发送被拒绝";
                Log.v(TAG, result);
                break;
            default:
                result = "发送返回";
                Log.v(TAG, result);
                break;
        }

        // Finishing right after the broadcast leaves no screen of this activity behind.
        this.finish();
    }
}
