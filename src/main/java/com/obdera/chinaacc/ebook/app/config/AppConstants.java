/*
 * Holds the relative path of each server call the app makes, grouped by screen area, as
 * compile-time constants plus one mutable field. Callers join a path to a server base from the
 * domain config. Several names are aliases that resolve to one shared string, so changing the
 * target constant moves all its aliases with it. Each path is a constant expression, so javac
 * copies its value into the calling classes, and a changed path takes effect only after those
 * callers are recompiled.
 */
package com.obdera.chinaacc.ebook.app.config;

/**
 * Paths of the server calls. Each is joined to a server base from the domain config: the member
 * API (AppConfig.getMemberApi(), key "memberapi") unless noted, or the shop host
 * (AppConfig.getApiHost(), key "apihost").
 * appCode starts as null and is shared by all callers until assigned.
 */
public class AppConstants {
	/**
	 * Not final and not a constant, so it is read at run time rather than copied into callers. It
	 * stays null until some caller assigns it, and string concatenation with it before then yields
	 * the text null.
	 */
	public static String appCode;

	/* start, account and shelf */
	public static final String MAJOR_LIST_PATH = "/api/major/list";
	public static final String UPLOAD_SESSION_PATH = "/api/session/upload";
	/**
	 * Alias of UPLOAD_SESSION_PATH; both names give the same string, so they always hit one
	 * endpoint.
	 */
	public static final String reportSessionUrl = UPLOAD_SESSION_PATH;
	public static final String ORDER_PATH = "/api/shelf/orders";
	public static final String DOWNLOAD_PATH_URL_PATH = "/api/book/downloadPath";
	/**
	 * Second name for DOWNLOAD_PATH_URL_PATH, resolving to the same string.
	 */
	public static final String DOWNLOAD_PATH_URL = DOWNLOAD_PATH_URL_PATH;
	public static final String bookKeyApi = "/api/book/key";
	/**
	 * The erratum key is fetched from the book key path itself, so ERRATUM_KEY_PATH follows any
	 * change to bookKeyApi.
	 */
	public static final String ERRATUM_KEY_PATH = bookKeyApi;
	public static final String CORRIGENDUM_FETCH_PATH = "/api/book/corrigendum";
	/**
	 * Differs from CORRIGENDUM_FETCH_PATH only by the trailing report segment, so the fetch path
	 * is a prefix of this one and prefix matching on paths would catch both.
	 */
	public static final String CORRIGENDUM_REPORT_PATH = "/api/book/corrigendum/report";
	public static final String MEMBER_API_PATH = "/api/file/upload";
	public static final String UPLOAD_HEAD_IMAGE = "/api/member/headImage";

	/* reader */
	public static final String EBOOK_CATALOG_PATH = "/api/book/catalog";
	public static final String HTML_CONTENT_PATH = "/api/book/content";
	public static final String ACTION_NOTE_UPLOAD_PATH = "/api/note/upload";
	public static final String ACTION_NOTE_GET_PATH = "/api/note/list";

	/* question practice */
	public static final String ALL_MY_BOOKS_PATH = "/api/exam/myBooks";
	public static final String DELETE_BOOK = "/api/exam/deleteBook";
	public static final String MEMBER_QUES_PATH = "/api/exam/memberQuestions";
	public static final String GET_MEMBER_QUES = "/api/exam/memberQuestionCount";
	public static final String GET_QUESTIONS = "/api/exam/questions";
	public static final String GET_FAV_QUES_IDS = "/api/exam/favQuestionIds";
	/** One call for the question operations; the parameter operateType picks 0 delete, 1 recycle, 2 restore, 3 empty the bin. */
	public static final String KILL_QUES_PATH = "/api/exam/questionOperate";
	/**
	 * KILL_QUESTION_URL, DELETE_QUES_PATH and QUES_RECYCLE_PATH all alias KILL_QUES_PATH, so the
	 * name a caller uses does not decide the action; only the operateType value sent with the call
	 * does.
	 */
	public static final String KILL_QUESTION_URL = KILL_QUES_PATH;
	public static final String DELETE_QUES_PATH = KILL_QUES_PATH;
	public static final String QUES_RECYCLE_PATH = KILL_QUES_PATH;
	public static final String UPLOAD_QUES_PATH = "/api/exam/uploadQuestions";
	public static final String SUBMIT_EXAM_PATH = "/api/exam/submit";
	public static final String ERROR_RECORD_PATH = "/api/exam/errorRecord";

	/* store and orders */
	public static final String BOOK_LIST_PATH = "/api/shop/books";
	/** Joined to AppConfig.getApiHost(). */
	public static final String SELECTED_BOOKS_PATH = "/api/shop/selectedBooks";
	public static final String EXTERNAL_ORDER_PATH = "/api/order/external";
	public static final String BOOK_ORDER_PATH = "/api/order/create";
	public static final String PAY_ORDER_PATH = "/api/order/pay";
	public static final String CHECK_ORDER_PATH = "/api/order/check";
	/** Joined to AppConfig.getApiHost(). */
	public static final String PAY_SIGN_URL = "/api/pay/sign";
	/** Joined to AppConfig.getApiHost(). */
	public static final String PAY_NOTIFY_URL = "/api/pay/notify";
	/** Joined to AppConfig.getApiHost(). */
	public static final String PAY_NOTIFY_URL_V2 = "/api/pay/notify2";
	/**
	 * CARD_VERIFY_URL and BOOK_CARD_VALIDATE_PATH are separate calls under the card prefix, ending
	 * in verify and validate respectively.
	 */
	public static final String CARD_VERIFY_URL = "/api/card/verify";
	public static final String DOWNLOAD_BOOKS_URL = "/api/card/books";
	public static final String FOLLOWING_SERVICE_URL = "/api/book/followingService";
	public static final String BOOK_DETAIL_PATH = "/api/shop/bookDetail";
	public static final String BOOK_CARD_VALIDATE_PATH = "/api/card/validate";

	/* FAQs */
	public static final String FAQ_SUBMIT = "/api/faq/submit";
	public static final String FAQ_MARK_READ = "/api/faq/markRead";
	public static final String FAQ_ANSWER_COUNT = "/api/faq/answerCount";

	/* scan and video */
	public static final String SCAN_RESULT_PATH = "/api/scan/result";
	/**
	 * SCAN_COURSE_PATH ends in coursePoints and SCAN_COURSE_URL in courses; the two near-identical
	 * names point at different calls.
	 */
	public static final String SCAN_COURSE_PATH = "/api/scan/coursePoints";
	public static final String SCAN_COURSE_URL = "/api/scan/courses";
	public static final String SCAN_VIDEO_URL_PATH = "/api/scan/videoUrl";
	public static final String POINT_ANALYSIS_PATH = "/api/scan/pointAnalysis";
	public static final String QUESTION_ANALYSIS_PATH = "/api/scan/questionAnalysis";
	public static final String RECOMMEND_BOOKS_URL = "/api/scan/recommendBooks";
	public static final String FAQ_QUESTION_LIST_URL = "/api/scan/faq/questionList";
	public static final String FAQ_POINT_LIST_URL = "/api/scan/faq/pointList";
	public static final String FAQ_UPLOAD_URL = "/api/scan/faq/upload";
	public static final String CHECK_SUPPORT_ASK_PATH = "/api/scan/faq/canAsk";
	/**
	 * Sits under the faq prefix like the FAQ group above, although it is listed with the scan
	 * calls.
	 */
	public static final String CHECK_QUES_IDS_PATH = "/api/faq/checkQuestionIds";
}
