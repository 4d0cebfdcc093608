/*
 * Keeps one lazily created instance; release clears it, so the next getInstance builds a new one.
 */
package com.obdera.chinaacc.ebook.faq.db;

import android.content.Context;

/**
 * Counterpart of FaqInitHelper when the FAQ list closes. The database is shared with the other
 * screens and stays open (the DAOs reopen it when needed), so only this helper is dropped.
 */
public class FaqReleaseHelper {

	private static FaqReleaseHelper instance;

	private FaqReleaseHelper() {
	}

	public static synchronized FaqReleaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FaqReleaseHelper();
		}
		return instance;
	}

	public void release() {
		// This locks the class, the same lock the static synchronized getInstance takes, so
		// clearing and creating cannot overlap.
		synchronized (FaqReleaseHelper.class) {
			instance = null;
		}
	}
}
