// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.jpush.util;

import android.content.Context;

import cn.jpush.android.api.JPushInterface;

import java.util.Set;

/** Hands the user's push alias and tags to the push client. */
public class JPushHelper {

	private static final JPushHelper INSTANCE = new JPushHelper();

	public static JPushHelper getInstance() {
		return INSTANCE;
	}

	public void setAliasAndTags(Context context, String alias, Set<String> tags) {
		JPushInterface.setAliasAndTags(context, alias, tags);
	}
}
