// Part of the stand-in for the app's servers: the question practice (exam) API. Keeps a question
// bank (stubs/server/data/exam-types.txt, exam-sections.txt, exam-questions.txt, the figure
// exam-figure.png), each member's own questions (mistakes and favourites, exam-member.txt), the
// wrong answers per question (exam-errors.txt) and the submitted papers; changed by submit,
// upload, the question operations and the book delete. Replies are JSON in the fields the
// app's exam.net / exam.calc classes read. Some requests send their fields as HTTP headers
// (KillQuesRequest, QuesUploadRequest): a field is read from the query/form first, then from the
// headers. JDK only.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExamApi {

	static final class Question {
		String id, ebookId, chapterId, sectionId, parentId, typeId, viewType, score, answer, sequence,
				content, analysis;
		/** {label, text} */
		final List<String[]> options = new ArrayList<String[]>();
	}

	static final class Section {
		String ebookId, chapterId, chapterName, sectionId, sectionName;
	}

	/** One of a member's own questions: a mistake (cFlag "1") or a favourite (cFlag "2"). */
	static final class Member {
		String uid, questionId, cFlag, isRecycled, userAnswer, createTime;
	}

	/** A wrong answer a member gave to a question. */
	static final class ErrorRecord {
		String uid, questionId, userAnswer, time;
	}

	private static final String CREATE_TIME = "2026-11-01 08:00:00";

	private final Store store;
	private final List<String[]> types = new ArrayList<String[]>();
	private final List<Section> sections = new ArrayList<Section>();
	private final Map<String, Question> questions = new LinkedHashMap<String, Question>();
	private final List<Member> members = new ArrayList<Member>();
	private final List<ErrorRecord> errors = new ArrayList<ErrorRecord>();
	/** Submitted papers as received: {uid, questionList}. */
	private final List<String[]> papers = new ArrayList<String[]>();

	ExamApi(Store store) throws IOException {
		this.store = store;
		types.addAll(store.rows("exam-types.txt", 4));
		for (String[] f : store.rows("exam-sections.txt", 5)) {
			Section s = new Section();
			s.ebookId = f[0];
			s.chapterId = f[1];
			s.chapterName = f[2];
			s.sectionId = f[3];
			s.sectionName = f[4];
			sections.add(s);
		}
		for (String[] f : store.rows("exam-questions.txt", 13)) {
			Question q = new Question();
			q.id = f[0];
			q.ebookId = f[1];
			q.chapterId = f[2];
			q.sectionId = f[3];
			q.parentId = f[4];
			q.typeId = f[5];
			q.viewType = f[6];
			q.score = f[7];
			q.answer = f[8];
			q.sequence = f[9];
			q.content = f[10];
			q.analysis = f[11];
			for (String o : f[12].isEmpty() ? new String[0] : f[12].split(";")) {
				int eq = o.indexOf('=');
				q.options.add(new String[] { o.substring(0, eq), o.substring(eq + 1) });
			}
			questions.put(q.id, q);
		}
		for (String[] f : store.rows("exam-member.txt", 6)) {
			Member m = new Member();
			m.uid = f[0];
			m.questionId = f[1];
			m.cFlag = f[2];
			m.isRecycled = f[3];
			m.userAnswer = f[4];
			m.createTime = f[5];
			members.add(m);
		}
		for (String[] f : store.rows("exam-errors.txt", 4)) {
			ErrorRecord e = new ErrorRecord();
			e.uid = f[0];
			e.questionId = f[1];
			e.userAnswer = f[2];
			e.time = f[3];
			errors.add(e);
		}
	}

	/**
	 * ALL_MY_BOOKS_PATH: uid → ebookInfo, the books holding the member's questions (outside the
	 * recycle bin) with their count.
	 */
	synchronized void myBooks(Http http) throws IOException {
		String uid = http.get("uid");
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Member m : members) {
			Question q = questions.get(m.questionId);
			if (m.uid.equals(uid) && q != null && !"1".equals(m.isRecycled)) {
				Integer n = counts.get(q.ebookId);
				counts.put(q.ebookId, n == null ? 1 : n + 1);
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			list.add(Json.obj("ebookID", e.getKey(), "ebookName", bookName(e.getKey()), "quesCnt", e.getValue(),
					"picPath", ""));
		}
		http.json(Json.obj("code", 1, "ebookInfo", list));
	}

	/**
	 * GET_MEMBER_QUES / MEMBER_QUES_PATH: uid, ebookID, isRecycled, startindex..endindex (1-based)
	 * → the member's questions of that book in the recycle bin or outside it, with their cases,
	 * options, types and the book/chapter/section rows they sit in.
	 */
	synchronized void memberQuestions(Http http) throws IOException {
		String uid = field(http, "uid");
		String ebookId = field(http, "ebookID");
		String recycled = field(http, "isRecycled");
		List<Member> mine = new ArrayList<Member>();
		for (Member m : members) {
			Question q = questions.get(m.questionId);
			if (m.uid.equals(uid) && q != null && (ebookId.isEmpty() || ebookId.equals(q.ebookId))
					&& (recycled.isEmpty() || recycled.equals(m.isRecycled))) {
				mine.add(m);
			}
		}
		int start = Math.max(1, Http.number(field(http, "startindex"), 1));
		int end = Math.min(mine.size(), Http.number(field(http, "endindex"), mine.size()));
		List<Object> infos = new ArrayList<Object>();
		List<Question> page = new ArrayList<Question>();
		Set<Question> parents = new LinkedHashSet<Question>();
		Set<String> rows = new LinkedHashSet<String>();
		List<Object> ebookList = new ArrayList<Object>();
		for (int i = start; i <= end; i++) {
			Member m = mine.get(i - 1);
			Question q = questions.get(m.questionId);
			Section s = section(q.sectionId);
			Map<String, Object> info = question(http, q, false);
			info.put("cFlag", Integer.parseInt(m.cFlag));
			info.put("isRecycled", Integer.parseInt(m.isRecycled));
			info.put("userAnswer", m.userAnswer);
			info.put("chapterName", s == null ? "" : s.chapterName);
			info.put("sectionName", s == null ? "" : s.sectionName);
			info.put("createTime", m.createTime);
			infos.add(info);
			page.add(q);
			if (!"0".equals(q.parentId) && questions.containsKey(q.parentId)) {
				parents.add(questions.get(q.parentId));
			}
			if (s != null && rows.add(s.sectionId)) {
				ebookList.add(Json.obj("ebookID", s.ebookId, "ebookName", bookName(s.ebookId), "chapterID",
						s.chapterId, "chapterName", s.chapterName, "sectionID", s.sectionId, "sectionName",
						s.sectionName));
			}
		}
		List<Object> parentList = new ArrayList<Object>();
		for (Question p : parents) {
			parentList.add(question(http, p, true));
		}
		http.json(Json.obj("code", 1, "questionsInfo", infos, "ebookParentQues", parentList, "ebookQuesOption",
				options(page), "quesTypeList", typeList(), "ebookList", ebookList, "serverTime", Store.now()));
	}

	/**
	 * GET_QUESTIONS: chapterID, sectionID ("" for the whole chapter), startIndex..endIndex, and
	 * updateTime (only questions changed after it) → the bank's questions, their cases, options and
	 * types, and currentDate.
	 */
	synchronized void questions(Http http) throws IOException {
		String chapterId = http.get("chapterID");
		String sectionId = http.get("sectionID");
		String updateTime = http.get("updateTime");
		List<Question> found = new ArrayList<Question>();
		for (Question q : questions.values()) {
			if (q.chapterId.equals(chapterId) && (sectionId.isEmpty() || q.sectionId.equals(sectionId))
					&& !isCase(q) && CREATE_TIME.compareTo(updateTime) > 0) {
				found.add(q);
			}
		}
		int start = Math.max(1, Http.number(http.get("startIndex"), 1));
		int end = Math.min(found.size(), Http.number(http.get("endIndex"), found.size()));
		List<Object> infos = new ArrayList<Object>();
		List<Question> page = new ArrayList<Question>();
		Set<Question> parents = new LinkedHashSet<Question>();
		for (int i = start; i <= end; i++) {
			Question q = found.get(i - 1);
			infos.add(question(http, q, true));
			page.add(q);
			if (!"0".equals(q.parentId) && questions.containsKey(q.parentId)) {
				parents.add(questions.get(q.parentId));
			}
		}
		List<Object> parentList = new ArrayList<Object>();
		for (Question p : parents) {
			parentList.add(question(http, p, true));
		}
		http.json(Json.obj("code", 1, "ebookQuesInfo", infos, "ebookParentQues", parentList, "ebookQuesOption",
				options(page), "quesTypeList", typeList(), "currentDate", Store.now()));
	}

	/** GET_FAV_QUES_IDS: uid, chapterID, sectionID → favQuesStatusList, the member's favourites there. */
	synchronized void favQuestionIds(Http http) throws IOException {
		String uid = http.get("uid");
		String chapterId = http.get("chapterID");
		String sectionId = http.get("sectionID");
		List<Object> list = new ArrayList<Object>();
		for (Member m : members) {
			Question q = questions.get(m.questionId);
			if (m.uid.equals(uid) && "2".equals(m.cFlag) && !"1".equals(m.isRecycled) && q != null
					&& q.chapterId.equals(chapterId) && (sectionId.isEmpty() || q.sectionId.equals(sectionId))) {
				list.add(Json.obj("questionID", q.id));
			}
		}
		http.json(Json.obj("code", 1, "favQuesStatusList", list));
	}

	/**
	 * KILL_QUES_PATH = KILL_QUESTION_URL = DELETE_QUES_PATH = QUES_RECYCLE_PATH (fields in the
	 * headers): uid, questionID (comma list), ebookID, operateType 0 delete, 1 into the recycle
	 * bin, 2 restore, 3 empty the recycle bin.
	 */
	synchronized void questionOperate(Http http) throws IOException {
		String uid = field(http, "uid");
		String type = field(http, "operateType");
		String ebookId = field(http, "ebookID");
		List<String> ids = Http.list(field(http, "questionID"), ",");
		if (store.userById(uid) == null || !Arrays.asList("0", "1", "2", "3").contains(type)
				|| (ids.isEmpty() && !"3".equals(type))) {
			http.json(Json.obj("code", "0", "msg", "参数错误"));
			return;
		}
		if ("3".equals(type)) {
			for (Iterator<Member> it = members.iterator(); it.hasNext();) {
				Member m = it.next();
				Question q = questions.get(m.questionId);
				if (m.uid.equals(uid) && "1".equals(m.isRecycled)
						&& (ebookId.isEmpty() || (q != null && ebookId.equals(q.ebookId)))) {
					it.remove();
				}
			}
		}
		for (String id : ids) {
			Member m = member(uid, id);
			if ("0".equals(type)) {
				members.remove(m);
			} else if ("1".equals(type) || "2".equals(type)) {
				if (m == null && questions.containsKey(id)) {
					m = new Member();
					m.uid = uid;
					m.questionId = id;
					m.cFlag = "1";
					m.userAnswer = "";
					m.createTime = Store.now();
					members.add(m);
				}
				if (m != null) {
					m.isRecycled = "1".equals(type) ? "1" : "0";
				}
			}
		}
		http.json(Json.obj("code", "1", "msg", "操作成功"));
	}

	/**
	 * UPLOAD_QUES_PATH (fields in the headers): uid, questionsInfo {"questionsInfo":[{questionID,
	 * cFlag, userAnswer, isRecycled, ...}]} → the member's own questions are added or updated.
	 */
	synchronized void uploadQuestions(Http http) throws IOException {
		String uid = field(http, "uid");
		Object parsed = Json.read(field(http, "questionsInfo"), false);
		if (store.userById(uid) == null || !(parsed instanceof Map)) {
			http.json(Json.obj("code", "0", "msg", "参数错误"));
			return;
		}
		int count = 0;
		for (Object o : list(((Map<?, ?>) parsed).get("questionsInfo"))) {
			Map<?, ?> info = (Map<?, ?>) o;
			String id = text(info.get("questionID"));
			if (!questions.containsKey(id)) {
				continue;
			}
			Member m = member(uid, id);
			if (m == null) {
				m = new Member();
				m.uid = uid;
				m.questionId = id;
				m.createTime = Store.now();
				members.add(m);
			}
			m.cFlag = "2".equals(text(info.get("cFlag"))) ? "2" : "1";
			m.isRecycled = "1".equals(text(info.get("isRecycled"))) ? "1" : "0";
			m.userAnswer = text(info.get("userAnswer"));
			count++;
		}
		http.json(Json.obj("code", "1", "msg", "上传" + count + "道题"));
	}

	/**
	 * SUBMIT_EXAM_PATH (form): userID, questionList {"paperScores":[{answers:[{questionID,
	 * userAnswer, ...}], spendTime, createTime, ebookID}]} → the papers are kept and every wrong
	 * answer joins the question's error record.
	 */
	synchronized void submit(Http http) throws IOException {
		String uid = http.get("userID");
		Object parsed = Json.read(http.get("questionList"), false);
		if (store.userById(uid) == null || !(parsed instanceof Map)) {
			http.json(Json.obj("code", "0", "msg", "参数错误"));
			return;
		}
		for (Object p : list(((Map<?, ?>) parsed).get("paperScores"))) {
			Map<?, ?> paper = (Map<?, ?>) p;
			String time = text(paper.get("createTime"));
			for (Object a : list(paper.get("answers"))) {
				Map<?, ?> answer = (Map<?, ?>) a;
				Question q = questions.get(text(answer.get("questionID")));
				String given = text(answer.get("userAnswer"));
				if (q != null && !q.options.isEmpty() && !given.equals(q.answer)) {
					ErrorRecord e = new ErrorRecord();
					e.uid = uid;
					e.questionId = q.id;
					e.userAnswer = given;
					e.time = time.isEmpty() ? Store.now() : time;
					errors.add(e);
				}
			}
		}
		papers.add(new String[] { uid, http.get("questionList") });
		http.json(Json.obj("code", "1", "msg", "提交成功"));
	}

	/** ERROR_RECORD_PATH: userID, questionID → errorList, the wrong answers, newest first. */
	synchronized void errorRecord(Http http) throws IOException {
		String uid = http.get("userID");
		String id = http.get("questionID");
		List<Object> list = new ArrayList<Object>();
		for (int i = errors.size() - 1; i >= 0; i--) {
			ErrorRecord e = errors.get(i);
			if (e.uid.equals(uid) && e.questionId.equals(id)) {
				list.add(Json.obj("userAnswer", e.userAnswer, "time", e.time));
			}
		}
		http.json(Json.obj("code", "1", "msg", "", "errorList", list));
	}

	/** DELETE_BOOK: sid (the member's session), bookID → the member's questions of the book go. */
	synchronized void deleteBook(Http http) throws IOException {
		Store.Session session = store.session(http.get("sid"));
		String bookId = http.get("bookID");
		if (session == null || bookId.isEmpty()) {
			http.json(Json.obj("code", "0", "msg", "请重新登录"));
			return;
		}
		for (Iterator<Member> it = members.iterator(); it.hasNext();) {
			Member m = it.next();
			Question q = questions.get(m.questionId);
			if (m.uid.equals(session.uid) && q != null && bookId.equals(q.ebookId)) {
				it.remove();
			}
		}
		http.json(Json.obj("code", "1", "msg", "删除成功"));
	}

	/** The bank's figures: name (an exam-*.png of the data folder). */
	void image(Http http) throws IOException {
		String name = http.get("name");
		File f = new File(store.dataDir, name);
		if (!name.matches("exam-[a-z0-9-]+\\.png") || !f.isFile()) {
			http.send(404, "text/plain; charset=UTF-8", "no such image: " + name);
			return;
		}
		http.send(200, "image/png", Files.readAllBytes(f.toPath()));
	}

	// ---- for tests: what the server holds, and seeding ----

	/** The member's own questions as "questionID:cFlag:isRecycled:userAnswer", in store order. */
	public synchronized List<String> memberQuestionsOf(String uid) {
		List<String> list = new ArrayList<String>();
		for (Member m : members) {
			if (m.uid.equals(uid)) {
				list.add(m.questionId + ":" + m.cFlag + ":" + m.isRecycled + ":" + m.userAnswer);
			}
		}
		return list;
	}

	/** The wrong answers recorded for the member's question, oldest first. */
	public synchronized List<String> errorAnswersOf(String uid, String questionId) {
		List<String> list = new ArrayList<String>();
		for (ErrorRecord e : errors) {
			if (e.uid.equals(uid) && e.questionId.equals(questionId)) {
				list.add(e.userAnswer);
			}
		}
		return list;
	}

	/** The questionList of every paper the member submitted. */
	public synchronized List<String> papersOf(String uid) {
		List<String> list = new ArrayList<String>();
		for (String[] p : papers) {
			if (p[0].equals(uid)) {
				list.add(p[1]);
			}
		}
		return list;
	}

	/**
	 * Adds count single-choice questions to the book's first section in the bank and makes them
	 * the member's mistakes (a book with many of them).
	 */
	public synchronized void seedMistakes(String uid, String ebookId, int count) {
		Section s = null;
		for (Section x : sections) {
			if (x.ebookId.equals(ebookId)) {
				s = x;
				break;
			}
		}
		for (int i = 1; i <= count; i++) {
			Question q = new Question();
			q.id = ebookId + "9" + String.format("%03d", i);
			q.ebookId = ebookId;
			q.chapterId = s.chapterId;
			q.sectionId = s.sectionId;
			q.parentId = "0";
			q.typeId = "1";
			q.viewType = "1";
			q.score = "1";
			q.answer = "A";
			q.sequence = String.valueOf(i);
			q.content = "练习题第" + i + "题：正确的选项是（　）。";
			q.analysis = "选A。";
			q.options.add(new String[] { "A", "选项甲" });
			q.options.add(new String[] { "B", "选项乙" });
			questions.put(q.id, q);
			Member m = new Member();
			m.uid = uid;
			m.questionId = q.id;
			m.cFlag = "1";
			m.isRecycled = "0";
			m.userAnswer = "B";
			m.createTime = Store.now();
			members.add(m);
		}
	}

	/** Opens a session of the member (its sid), as a login does. */
	public String openSession(String uid) {
		return store.openSession(uid, "exam-test").sid;
	}

	// ---- helpers ----

	private Map<String, Object> question(Http http, Question q, boolean lowerCaseIds) {
		String base = http.memberBase();
		Map<String, Object> o = Json.obj("questionID", q.id, "quesTypeID", Integer.parseInt(q.typeId),
				"quesViewType", Integer.parseInt(q.viewType), "createTime", CREATE_TIME, "limitMinute", "",
				"lecture", "", "answer", q.answer, "score", q.score, "analysis", q.analysis.replace("{base}", base),
				"splitScore", "", "creator", "", "content", q.content.replace("{base}", base), "modifyStatus", "",
				"parentID", q.parentId, "sectionID", q.sectionId, "paperviewid", "", "sequence", q.sequence);
		o.put(lowerCaseIds ? "chapterid" : "chapterID", q.chapterId);
		o.put(lowerCaseIds ? "ebookid" : "ebookID", q.ebookId);
		return o;
	}

	private List<Object> options(List<Question> page) {
		List<Object> list = new ArrayList<Object>();
		for (Question q : page) {
			int i = 1;
			for (String[] o : q.options) {
				list.add(Json.obj("questionID", q.id, "sequence", String.valueOf(i++), "quesValue", o[0],
						"quesOption", o[1]));
			}
		}
		return list;
	}

	private List<Object> typeList() {
		List<Object> list = new ArrayList<Object>();
		for (String[] t : types) {
			list.add(Json.obj("quesTypeID", t[0], "quesViewType", t[1], "paperTypeName", t[2], "sequence", t[3],
					"viewTypeName", t[2], "status", "1", "description", "", "createTime", CREATE_TIME, "creator", ""));
		}
		return list;
	}

	private boolean isCase(Question q) {
		for (Question x : questions.values()) {
			if (q.id.equals(x.parentId)) {
				return true;
			}
		}
		return false;
	}

	private Member member(String uid, String questionId) {
		for (Member m : members) {
			if (m.uid.equals(uid) && m.questionId.equals(questionId)) {
				return m;
			}
		}
		return null;
	}

	private Section section(String sectionId) {
		for (Section s : sections) {
			if (s.sectionId.equals(sectionId)) {
				return s;
			}
		}
		return null;
	}

	private String bookName(String ebookId) {
		synchronized (store) {
			Store.Book b = store.books.get(ebookId);
			return b == null ? ebookId : b.name;
		}
	}

	/** A request field: from the query or form, else from the request headers. */
	private static String field(Http http, String name) {
		String v = http.get(name);
		if (v.isEmpty()) {
			String h = http.exchange.getRequestHeaders().getFirst(name);
			v = h == null ? "" : new String(h.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
		return v;
	}

	private static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : new ArrayList<Object>();
	}

	private static String text(Object o) {
		return o == null ? "" : o.toString();
	}
}
