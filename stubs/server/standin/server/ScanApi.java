// Part of the stand-in for the app's servers: the QR codes printed in the paper books, the
// questions and knowledge points behind them, their course videos (and the course centre page
// listing them), FAQs and recommended e-books.
// Seeded from stubs/server/data/scan-*.txt (the video file scan-video.mp4 is kept under
// MEMBER/files/scan/); changed by scans (scan counts), video views (free views left) and asked
// questions. Replies are JSON in the fields the app's scan.request.* parsers read.
// Purchases: a member has bought a board's courses (and its FAQ service) only when a test seeds
// Store.seedPurchase(uid, "scanboard-" + boardID, closeDate); otherwise everything is "not bought".
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ScanApi {

	static final class Code {
		String guid, pageId, bookName;
		int page, pageCount, scans;
		List<String> papers, questions, points;
	}

	static final class Question {
		String id, boardId, typeId, score, content, answer, analysis, fallibility, accuracy, doCount,
				parentContent;
		List<String> points;
	}

	static final class Point {
		String id, boardId, name, level, year, chapterId, describe, analysis;
		List<String> books;
	}

	static final class Course {
		String videoId, innerCwareId, pointId, name, teacher, len, year, timeStart, home, img, file;
	}

	static final class Faq {
		String faqId, topicId, kind, targetId, boardId, uid, userName, title, content, answer, answerer,
				answerTime, createTime;
	}

	private final Store store;
	private final List<Code> codes = new ArrayList<Code>();
	private final Map<String, Question> questions = new LinkedHashMap<String, Question>();
	private final Map<String, Point> points = new LinkedHashMap<String, Point>();
	private final List<Course> courses = new ArrayList<Course>();
	private final List<Faq> faqs = new ArrayList<Faq>();
	/** uid → free course views left. */
	private final Map<String, Integer> viewsLeft = new HashMap<String, Integer>();
	/** uid → the board of the question or point whose FAQ list the member opened last. */
	private final Map<String, String> listedBoard = new HashMap<String, String>();
	private final int freeViews;
	private int nextFaqId = 7101;

	ScanApi(Store store) throws IOException {
		this.store = store;
		freeViews = Integer.parseInt(store.settings.getProperty("scan_free_views", "10").trim());
		for (String[] f : store.rows("scan-codes.txt", 8)) {
			Code c = new Code();
			c.guid = f[0];
			c.pageId = f[1];
			c.bookName = f[2];
			c.page = Integer.parseInt(f[3]);
			c.pageCount = Integer.parseInt(f[4]);
			c.papers = Http.list(f[5], ";");
			c.questions = Http.list(f[6], ",");
			c.points = Http.list(f[7], ",");
			codes.add(c);
		}
		for (String[] f : store.rows("scan-questions.txt", 12)) {
			Question q = new Question();
			q.id = f[0];
			q.boardId = f[1];
			q.typeId = f[2];
			q.score = f[3];
			q.content = f[4];
			q.answer = f[5];
			q.analysis = f[6];
			q.fallibility = f[7];
			q.accuracy = f[8];
			q.doCount = f[9];
			q.points = Http.list(f[10], ",");
			q.parentContent = f[11];
			questions.put(q.id, q);
		}
		for (String[] f : store.rows("scan-points.txt", 9)) {
			Point p = new Point();
			p.id = f[0];
			p.boardId = f[1];
			p.name = f[2];
			p.level = f[3];
			p.year = f[4];
			p.chapterId = f[5];
			p.describe = f[6];
			p.analysis = f[7];
			p.books = Http.list(f[8], ",");
			points.put(p.id, p);
		}
		for (String[] f : store.rows("scan-courses.txt", 11)) {
			Course c = new Course();
			c.videoId = f[0];
			c.innerCwareId = f[1];
			c.pointId = f[2];
			c.name = f[3];
			c.teacher = f[4];
			c.len = f[5];
			c.year = f[6];
			c.timeStart = f[7];
			c.home = f[8];
			c.img = f[9];
			c.file = f[10];
			courses.add(c);
			File video = new File(store.dataDir, c.file);
			if (video.isFile() && store.file("scan/" + c.file) == null) {
				synchronized (store) {
					store.files.put("scan/" + c.file, Files.readAllBytes(video.toPath()));
				}
			}
		}
		for (String[] f : store.rows("scan-faqs.txt", 12)) {
			Faq q = new Faq();
			q.faqId = f[0];
			q.topicId = f[1];
			q.kind = f[2];
			q.targetId = f[3];
			q.boardId = f[4];
			q.uid = f[5];
			q.userName = f[6];
			q.title = f[7];
			q.content = f[8];
			q.answer = f[9];
			q.answerer = f[10];
			q.answerTime = f[11];
			q.createTime = f[11];
			faqs.add(q);
		}
	}

	/**
	 * SCAN_RESULT_PATH: guid, pageid (uid when logged in). code 1 with the page, the scan count
	 * (this scan included), the exercises, questions and points of the page; code 0 for an unknown
	 * code.
	 */
	synchronized void result(Http http) throws IOException {
		Code code = null;
		for (Code c : codes) {
			if (c.guid.equals(http.get("guid")) && c.pageId.equals(http.get("pageid"))) {
				code = c;
			}
		}
		if (code == null) {
			http.json(Json.obj("code", "0", "msg", "未找到该二维码的内容"));
			return;
		}
		code.scans++;
		List<Object> papers = new ArrayList<Object>();
		for (int i = 0; i < code.papers.size(); i++) {
			papers.add(Json.obj("paperID", code.page * 10 + i, "paperViewName", code.papers.get(i),
					"paperType", 1, "status", 1, "openStatus", 1, "iscontest", false));
		}
		List<Object> qs = new ArrayList<Object>();
		for (String id : code.questions) {
			Question q = questions.get(id);
			if (q != null) {
				qs.add(Json.obj("questionID", Integer.parseInt(q.id), "content", q.content, "boardID",
						Integer.parseInt(q.boardId), "quesTypeID", Integer.parseInt(q.typeId), "score",
						Integer.parseInt(q.score), "answer", q.answer, "analysis", q.analysis, "status", 1));
			}
		}
		List<Object> ps = new ArrayList<Object>();
		for (String id : code.points) {
			if (points.containsKey(id)) {
				ps.add(point(points.get(id)));
			}
		}
		http.json(Json.obj("code", 1, "page", code.page, "pageCount", code.pageCount, "scanningCount",
				code.scans, "bookname", code.bookName, "paperList", papers, "questionList", qs,
				"pointList", ps));
	}

	/** QUESTION_ANALYSIS_PATH: questionid → answer, analysis, statistics and the related points. */
	synchronized void questionAnalysis(Http http) throws IOException {
		Question q = questions.get(http.get("questionid"));
		if (q == null) {
			http.json(Json.obj("code", 0, "msg", "没有该试题"));
			return;
		}
		List<Object> related = new ArrayList<Object>();
		for (String id : q.points) {
			Point p = points.get(id);
			if (p != null) {
				related.add(Json.obj("pointname", p.name, "pointid", Integer.parseInt(p.id), "pointYear",
						Integer.parseInt(p.year), "courseid", Integer.parseInt(p.id), "analysis", p.describe,
						"pointlevel", Integer.parseInt(p.level), "boardID", p.boardId));
			}
		}
		Map<String, Object> o = Json.obj("code", 1, "Analysist", q.analysis, "fallibilityOption", q.fallibility,
				"DoQuestionCount", Integer.parseInt(q.doCount), "answer", q.answer, "Accuracy", q.accuracy,
				"ralatePoint", related);
		if (!q.parentContent.isEmpty()) {
			o.put("parentQuestion", Json.obj("content", q.parentContent));
		}
		http.json(o);
	}

	/** POINT_ANALYSIS_PATH: pointid → its description. */
	synchronized void pointAnalysis(Http http) throws IOException {
		Point p = points.get(http.get("pointid"));
		if (p == null) {
			http.json(Json.obj("code", 0, "msg", "没有该知识点"));
			return;
		}
		http.json(Json.obj("code", 1, "pointDescribe", p.describe.isEmpty() ? p.analysis : p.describe));
	}

	/**
	 * SCAN_COURSE_URL: uid, pointidStr (comma separated) → the points' course videos, the member's
	 * free views left (videocount) and whether each is bought (paystas).
	 */
	synchronized void courses(Http http) throws IOException {
		String uid = http.get("uid");
		List<String> ids = Http.list(http.get("pointidStr"), ",");
		List<Object> list = new ArrayList<Object>();
		int row = 0;
		for (Course c : courses) {
			if (ids.contains(c.pointId)) {
				Point p = points.get(c.pointId);
				list.add(Json.obj("cwareImg", c.img, "rownum", ++row, "VideoID", Integer.parseInt(c.videoId),
						"innerCwareID", Integer.parseInt(c.innerCwareId), "TeacherList", c.teacher, "VideoLen",
						Integer.parseInt(c.len), "IsMobileClass", 1, "VideoName", c.name, "CYearName", c.year,
						"pointID", Integer.parseInt(c.pointId), "cwareHomeName", c.home, "timeStart", c.timeStart,
						"paystas", p != null && bought(uid, p.boardId) ? 1 : 0));
			}
		}
		if (list.isEmpty()) {
			http.json(Json.obj("code", 0, "msg", "没有相关课程"));
			return;
		}
		http.json(Json.obj("code", 1, "videocount", viewsLeft(uid), "cwarecount", list.size(), "skipurl", "",
				"cwareList", list));
	}

	/**
	 * SCAN_VIDEO_URL_PATH: userID, videoID, innerCwareID. A bought course: code 2 with the address.
	 * Otherwise one free view is used: code 1 with the address and freeCount = the views left; with
	 * none left, code -1 and no address.
	 */
	synchronized void videoUrl(Http http) throws IOException {
		String uid = http.get("userID");
		Course course = null;
		for (Course c : courses) {
			if (c.videoId.equals(http.get("videoID")) && c.innerCwareId.equals(http.get("innerCwareID"))) {
				course = c;
			}
		}
		if (course == null) {
			http.json(Json.obj("code", 0, "msg", "没有该视频"));
			return;
		}
		Map<String, Object> info = Json.obj("videourl", AccountApi.FILES + "scan/" + course.file);
		Point p = points.get(course.pointId);
		if (p != null && bought(uid, p.boardId)) {
			http.json(Json.obj("code", 2, "videoInfo", info));
			return;
		}
		int left = viewsLeft(uid);
		if (left <= 0) {
			http.json(Json.obj("code", -1, "freeCount", "0", "msg", "您的免费看课次数已用完"));
			return;
		}
		viewsLeft.put(uid, left - 1);
		http.json(Json.obj("code", 1, "freeCount", String.valueOf(left - 1), "videoInfo", info));
	}

	/**
	 * SCAN_COURSE_PATH: pointName, rowNumStart, rowNumEnd (1-based, inclusive). code 1 with the
	 * points whose name holds the keyword (and their teachers); code 2 with recommended points when
	 * none matches.
	 */
	synchronized void searchPoints(Http http) throws IOException {
		String keyword = http.get("pointName").trim();
		List<Point> found = new ArrayList<Point>();
		for (Point p : points.values()) {
			if (!keyword.isEmpty() && p.name.contains(keyword)) {
				found.add(p);
			}
		}
		int code = 1;
		if (found.isEmpty()) {
			code = 2;
			for (Point p : points.values()) {
				if (Integer.parseInt(p.level) >= 4) {
					found.add(p);
				}
			}
		}
		int start = Math.max(1, Http.number(http.get("rowNumStart"), 1));
		int end = Http.number(http.get("rowNumEnd"), start + 4);
		List<Object> list = new ArrayList<Object>();
		List<Object> teach = new ArrayList<Object>();
		for (int i = start; i <= end && i <= found.size(); i++) {
			Point p = found.get(i - 1);
			list.add(point(p));
			StringBuilder teachers = new StringBuilder();
			for (Course c : courses) {
				if (c.pointId.equals(p.id) && teachers.indexOf(c.teacher) < 0) {
					teachers.append(teachers.length() == 0 ? "" : " ").append(c.teacher);
				}
			}
			teach.add(Json.obj("pointID", Integer.parseInt(p.id), "teacherList", teachers.toString()));
		}
		if (code == 1 && list.isEmpty()) {
			http.json(Json.obj("code", 0, "msg", "没有更多知识点"));
			return;
		}
		http.json(Json.obj("code", code, "pointList", list, "pointTeachList", teach));
	}

	/** SELECT_COURSE_INDEX (course centre): a plain page of the course videos, by course home. */
	synchronized void coursePage(Http http) throws IOException {
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><h3>选课中心</h3>");
		String home = null;
		for (Course c : courses) {
			if (!c.home.equals(home)) {
				home = c.home;
				page.append("<h4>").append(Http.escapeXml(home)).append("</h4>");
			}
			page.append("<p>").append(Http.escapeXml(c.name)).append("　").append(Http.escapeXml(c.teacher))
					.append("　").append(c.year).append("　").append(Integer.parseInt(c.len) / 60).append("分钟</p>");
		}
		http.html(page.append("</body></html>").toString());
	}

	/** RECOMMEND_BOOKS_URL: pointID, startIndex, endIndex (1-based, inclusive) → the point's e-books. */
	synchronized void recommendBooks(Http http) throws IOException {
		Point p = points.get(http.get("pointID"));
		List<Object> list = new ArrayList<Object>();
		int start = Math.max(1, Http.number(http.get("startIndex"), 1));
		int end = Http.number(http.get("endIndex"), start + 9);
		if (p != null) {
			for (int i = start; i <= end && i <= p.books.size(); i++) {
				Store.Book b = store.books.get(p.books.get(i - 1));
				if (b != null) {
					int buyers = 0;
					for (Store.Purchase purchase : store.purchases) {
						buyers += purchase.bookId.equals(b.id) ? 1 : 0;
					}
					list.add(Json.obj("productID", b.id, "classID", b.majorId, "productName", b.name, "price",
							b.price, "initPrice", b.initPrice, "accountRat", b.accountRat, "accountSal", "",
							"uidCnt", String.valueOf(buyers), "picPath", ""));
				}
			}
		}
		if (list.isEmpty()) {
			http.json(Json.obj("code", "0", "msg", "暂无推荐图书"));
			return;
		}
		http.json(Json.obj("code", "1", "productDetailList", list));
	}

	/** FAQ_QUESTION_LIST_URL: questionID (uid) → its FAQs; code 1 when the member may ask, else 2. */
	void questionFaqs(Http http) throws IOException {
		faqList(http, "q", http.get("questionID"));
	}

	/** FAQ_POINT_LIST_URL: pointID (uid) → its FAQs; code 1 when the member may ask, else 2. */
	void pointFaqs(Http http) throws IOException {
		faqList(http, "p", http.get("pointID"));
	}

	private synchronized void faqList(Http http, String kind, String targetId) throws IOException {
		List<Faq> list = new ArrayList<Faq>();
		for (Faq f : faqs) {
			if (f.kind.equals(kind) && f.targetId.equals(targetId)) {
				list.add(f);
			}
		}
		Collections.reverse(list);
		int start = Math.max(1, Http.number(http.get("startIndex"), 1));
		int end = Http.number(http.get("endIndex"), start + 9);
		List<Object> rows = new ArrayList<Object>();
		for (int i = start; i <= end && i <= list.size(); i++) {
			Faq f = list.get(i - 1);
			rows.add(Json.obj("faqID", f.faqId, "content", f.content, "title", f.title, "categoryID", kind,
					"topicID", f.topicId, "boardID", f.boardId, "answer", f.answer, "answerTime", f.answerTime,
					"answererName", f.answerer, "isAnswer", f.answer.isEmpty() ? "0" : "1", "userName",
					f.userName));
		}
		String board = boardOf(kind, targetId, http.get("boardID"));
		listedBoard.put(http.get("uid"), board);
		http.json(Json.obj("code", bought(http.get("uid"), board) ? "1" : "2", "EssentialFaqList", rows));
	}

	/**
	 * CHECK_SUPPORT_ASK_PATH: uid, boardID ("0" when the app doesn't know it), pointID (points only).
	 * code 1 when the member bought the board's service, else 2; boardID names the board when the
	 * app sent 0: the point's, or else that of the FAQ list the member opened last.
	 */
	synchronized void canAsk(Http http) throws IOException {
		String board = http.get("boardID");
		if ("0".equals(board) && points.containsKey(http.get("pointID"))) {
			board = points.get(http.get("pointID")).boardId;
		} else if ("0".equals(board) && listedBoard.containsKey(http.get("uid"))) {
			board = listedBoard.get(http.get("uid"));
		}
		Map<String, Object> o = Json.obj("code", bought(http.get("uid"), board) ? "1" : "2", "msg", "");
		if (!"0".equals(board) && !board.isEmpty()) {
			o.put("boardID", board);
		}
		http.json(o);
	}

	/**
	 * FAQ_UPLOAD_URL: uid, userName, content, title, boardID and questionID (qpFlag 1) or pointID
	 * (qpFlag 2) for a new question, or topicID to ask again in a topic. Only a member who may ask
	 * (see canAsk) is heard.
	 */
	synchronized void upload(Http http) throws IOException {
		String uid = http.get("uid");
		String content = http.get("content").trim();
		Faq f = new Faq();
		String topic = http.get("topicID");
		if (!topic.isEmpty()) {
			for (Faq old : faqs) {
				if (old.topicId.equals(topic)) {
					f.kind = old.kind;
					f.targetId = old.targetId;
					f.boardId = old.boardId;
				}
			}
		} else if ("1".equals(http.get("qpFlag"))) {
			f.kind = "q";
			f.targetId = http.get("questionID");
		} else if ("2".equals(http.get("qpFlag"))) {
			f.kind = "p";
			f.targetId = http.get("pointID");
		}
		if (f.kind == null || content.isEmpty() || uid.isEmpty()) {
			http.json(Json.obj("code", "0", "msg", content.isEmpty() ? "请输入问题内容" : "问题不存在"));
			return;
		}
		if (f.boardId == null) {
			f.boardId = boardOf(f.kind, f.targetId, http.get("boardID"));
		}
		if (!bought(uid, f.boardId)) {
			http.json(Json.obj("code", "2", "msg", "购买课程后可使用答疑服务"));
			return;
		}
		f.faqId = String.valueOf(nextFaqId++);
		f.topicId = topic.isEmpty() ? f.faqId : topic;
		f.uid = uid;
		f.userName = http.get("userName");
		f.title = http.get("title");
		f.content = content;
		f.answer = "";
		f.answerer = "";
		f.answerTime = "";
		f.createTime = Store.now();
		faqs.add(f);
		http.json(Json.obj("code", "1", "topicID", f.topicId, "faqID", f.faqId, "createTime", f.createTime));
	}

	private Map<String, Object> point(Point p) {
		int courseCnt = 0;
		int faqCnt = 0;
		for (Course c : courses) {
			courseCnt += c.pointId.equals(p.id) ? 1 : 0;
		}
		for (Faq f : faqs) {
			faqCnt += "p".equals(f.kind) && f.targetId.equals(p.id) ? 1 : 0;
		}
		return Json.obj("pointID", Integer.parseInt(p.id), "pointName", p.name, "boardID", p.boardId,
				"courseID", Integer.parseInt(p.id), "faqCnt", faqCnt, "pointLevel", Integer.parseInt(p.level),
				"ebookCnt", p.books.size(), "chapterID", Integer.parseInt(p.chapterId), "pointYear",
				Integer.parseInt(p.year), "courseCnt", courseCnt, "courseName", p.name);
	}

	/**
	 * The board of a question (its own, else its points') or point; the given one when the store
	 * doesn't name one.
	 */
	private String boardOf(String kind, String targetId, String given) {
		if ("q".equals(kind) && questions.containsKey(targetId) && !"0".equals(questions.get(targetId).boardId)) {
			return questions.get(targetId).boardId;
		}
		if ("q".equals(kind) && questions.containsKey(targetId)) {
			for (String id : questions.get(targetId).points) {
				if (points.containsKey(id)) {
					return points.get(id).boardId;
				}
			}
		}
		if ("p".equals(kind) && points.containsKey(targetId)) {
			return points.get(targetId).boardId;
		}
		return given;
	}

	private boolean bought(String uid, String boardId) {
		return store.bought(uid, "scanboard-" + boardId);
	}

	private int viewsLeft(String uid) {
		Integer left = viewsLeft.get(uid);
		return left == null ? freeViews : left;
	}

}
