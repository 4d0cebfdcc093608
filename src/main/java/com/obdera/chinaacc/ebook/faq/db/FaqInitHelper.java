/*
 * Keeps one lazily created instance. init opens the shared database through DatabaseManager and
 * discards the returned handle.
 */
package com.obdera.chinaacc.ebook.faq.db;

import android.content.Context;

import com.obdera.frame.db.DatabaseManager;

/**
 * Opens the database that holds user_faq before the FAQ list reads it.
 */
public class FaqInitHelper {

	private static FaqInitHelper instance;

	private FaqInitHelper() {
	}

	public static synchronized FaqInitHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FaqInitHelper();
		}
		return instance;
	}

	public void init() {
		DatabaseManager.getInstance().getDatabase();
	}
}
