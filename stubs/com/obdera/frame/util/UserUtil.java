// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.content.Context;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;

/** The logged-in user's id, as the app's session (PageExtra) holds it ("" when nobody is logged in). */
public class UserUtil {

	public static String getUid(Context context) {
		return PageExtra.getUserId();
	}
}
