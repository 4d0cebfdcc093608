/*
 * A static helper that forwards to parent.findViewById, which returns null when no child has the
 * id.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.view.View;

/**
 * View lookups.
 */
public class ViewUtils {

	/**
	 * The child of parent with the given id, looked up on each call.
	 */
	public static View findView(View parent, int id) {
		return parent.findViewById(id);
	}
}
