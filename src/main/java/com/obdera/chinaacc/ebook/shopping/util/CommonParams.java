/*
 * Builds a fresh mutable map of the fields common to order requests, so each caller gets its own
 * map to add to. Two of the fields are constants, and the version name is read through
 * VersionUtil.
 */
package com.obdera.chinaacc.ebook.shopping.util;

import android.content.Context;

import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.util.VersionUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 订单请求的公共参数
 */
public class CommonParams {

	/**
	 * The parameters every order request sends (phone type, app version, platform); the caller adds
	 * its own. A null context reads the version through the application.
	 */
	public static Map<String, String> build(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("phoneType", "1");
		map.put("version", VersionUtil.getVersionName(context != null ? context : BaseApplication.getInstance()));
		map.put("platformSource", "1");
		return map;
	}
}
