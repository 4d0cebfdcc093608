// Stand-in for the old WeChat SDK's (libammsdk) WXAPIFactory (not served by any registry). WeChat is
// never installed here: isWXAppInstalled() is false, registerApp and sendReq refuse, and an intent
// handed to handleIntent is answered as an unpaid payment (ERR_UNSUPPORT), unless a test's
// PayStandIn.setNextPaymentSucceeds(true) made the next payment succeed (ERR_OK).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.obdera.pay.PayStandIn;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	/**
	 * Ignores both arguments, whereas the SDK's factory returns an API bound to that context and
	 * app id.
	 */
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new NoWeChatApi();
	}

	private static class NoWeChatApi implements IWXAPI {
		@Override
		public boolean isWXAppInstalled() {
			return false;
		}

		@Override
		public boolean registerApp(String appId) {
			return false;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			return false;
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null) {
				return false;
			}
			PayResp resp = new PayResp();
			if (PayStandIn.takePaymentResult()) {
				resp.errCode = BaseResp.ErrCode.ERR_OK;
			} else {
				resp.errCode = BaseResp.ErrCode.ERR_UNSUPPORT;
				resp.errStr = "WeChat is not installed";
			}
			handler.onResp(resp);
			return true;
		}
	}
}
