// Stand-in for the old WeChat SDK's (libammsdk) WXTextObject (not served by any registry).
package com.tencent.mm.sdk.modelmsg;

/**
 * Lacks the SDK's WXTextObject(String) constructor.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;
}
