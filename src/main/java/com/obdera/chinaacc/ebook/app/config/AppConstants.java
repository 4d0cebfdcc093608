package com.obdera.chinaacc.ebook.app.config;

/**
 * Starts as null and is shared by all callers until assigned.
 */
public class AppConstants {
	public static String appCode;

}
