// Stand-in for the old WeChat SDK's (libammsdk) BaseReq (not served by any registry).
package com.tencent.mm.sdk.modelbase;

/**
 * Unlike the WeChat SDK's BaseReq, this stub has no checkArgs, toBundle or fromBundle.
 */
public abstract class BaseReq {
	public String transaction;
	public String openId;

	public abstract int getType();
}
