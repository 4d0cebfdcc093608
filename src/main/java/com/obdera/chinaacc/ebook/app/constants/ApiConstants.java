package com.obdera.chinaacc.ebook.app.constants;

/**
 * Paths under AppConfig.getApiUrl().
 */
public class ApiConstants {

	/** The user's FAQs, all books or one (FaqListFragment, FaqGetAllListRequest). */
	public static final String FAQ_LIST_PATH = "/api/faq/list";
}
