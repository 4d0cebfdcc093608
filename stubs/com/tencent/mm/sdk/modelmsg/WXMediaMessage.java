// Stand-in for the old WeChat SDK's (libammsdk) WXMediaMessage (not served by any registry).
package com.tencent.mm.sdk.modelmsg;

/**
 * Unlike the SDK, this stub has no thumbData or setThumbImage, and its IMediaObject declares no
 * methods.
 */
public class WXMediaMessage {

	public interface IMediaObject {
	}

	public String title;
	public String description;
	public IMediaObject mediaObject;
}
