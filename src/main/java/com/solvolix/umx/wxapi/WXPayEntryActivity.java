/*
 * Receives payment results from the WeChat OpenSDK. The incoming intent is handed to an IWXAPI
 * built from the app id Util supplies; onResp rebroadcasts only errCode, under the package name
 * plus ".weixinpay" and limited to this package, and then finishes. Requests are ignored.
 */
package com.solvolix.umx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.uzmap.pkg.uzmodules.uzWxPay.Util;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{


	private IWXAPI mWxApi;



	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		String wxPayKey = Util.getAppId(getApplicationContext());
		mWxApi = WXAPIFactory.createWXAPI(this,wxPayKey);
		mWxApi.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Updating the stored intent keeps getIntent() matching what the SDK just parsed.
		setIntent(intent);
		mWxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.e("wxPay",String.valueOf(baseResp.errCode));
		Log.e("wxPay",String.valueOf(baseResp.errStr));

		Intent i = new Intent();
		i.putExtra("errCode",baseResp.errCode);
		// Receivers must listen for this exact action; errStr is logged but not broadcast.
		i.setAction(getPackageName() + ".weixinpay");
		i.setPackage(getPackageName());
		sendBroadcast(i);
		this.finish();
	}

}
