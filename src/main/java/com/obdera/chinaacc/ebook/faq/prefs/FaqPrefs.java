/*
 * Static helpers over the private "faq_pre" SharedPreferences file, which holds answer counts as
 * strings. Each id has its own count, and the total is stored under "faq_all_answer_count". Reads
 * of a missing key give "0".
 */
package com.obdera.chinaacc.ebook.faq.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class FaqPrefs
{
	private static final String FAQPREF = "faq_pre";

	public static void putString(Context context, String key, String value)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(FAQPREF,
				context.MODE_PRIVATE).edit();
		// commit writes synchronously on the calling thread.
		editor.putString(key, value).commit();
	}

	public static String getString(Context context, String key)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				FAQPREF, context.MODE_PRIVATE);
		return sharedPreferences.getString(key, "0");
	}

	/**
	 * A null oid lowers the total; otherwise only that id's count is lowered, and the total is not
	 * touched. A count of 0 stays 0. A stored value that is not numeric makes parseInt throw.
	 */
	public static void decrementAnswerCount(Context context, String oid)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				FAQPREF, context.MODE_PRIVATE);

		if (oid == null)
		{

			int count = Integer.parseInt(sharedPreferences.getString(
					"faq_all_answer_count", "0"));
			if (count != 0)
			{
				count--;
				putString(context, "faq_all_answer_count",
						String.valueOf(count));
			}
		} else
		{

			int count = Integer.parseInt(sharedPreferences.getString(oid, "0"));
			if (count != 0)
			{
				count--;
				putString(context, oid, String.valueOf(count));
			}
		}
	}

	/**
	 * Removes every key, the total included, so every later read returns "0".
	 */
	public static void clearAll(Context context)
	{
		context.getSharedPreferences(FAQPREF, context.MODE_PRIVATE).edit()
				.clear().commit();
	}
}
