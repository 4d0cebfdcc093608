// Stand-in for the old WeChat SDK's (libammsdk) IWXAPI (not served by any registry).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Declares only part of the SDK interface: there is no openWXApp, sendResp or unregisterApp.
 */
public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);

	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
