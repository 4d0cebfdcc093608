// Stand-in for the old WeChat SDK's (libammsdk) PayResp (not served by any registry): the answer
// to a payment, type 5.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Lacks the SDK's prepayId, returnKey and extData fields.
 */
public class PayResp extends BaseResp {
	public static final int TYPE = 5;

	@Override
	public int getType() {
		return TYPE;
	}
}
