// Part of the stand-in for the app's servers: the members' questions to the teachers (FAQs) and
// their answers. Seeded from stubs/server/data/faqs.txt (questions, with the answers the server
// holds) and faq-questions.txt (where an exam question sits in its book); changed by submit and
// mark-read. Replies are JSON in the fields faq.request.* and exam.net.CheckQuesIdRequest read.
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FaqApi {

	/** One question of a member, with the teacher's answer once there is one. */
	static final class Faq {
		String faqId, uid, productId, productName, chapterId, chapterName, sectionId, sectionName,
				questionId, faqFlag, topicId, isTopic, content, pointContext, createTime, isAnswer,
				answerer, answerTime, answer, isRead, startPtag, startPosition, endPtag, endPosition,
				pieceId, pieceName, title;
	}

	private final Store store;
	private final List<Faq> faqs = new ArrayList<Faq>();
	/** questionID → {bookId, chapterId, sectionId}. */
	private final Map<String, String[]> questions = new LinkedHashMap<String, String[]>();
	private int nextId = 1;

	FaqApi(Store store) throws IOException {
		this.store = store;
		for (String[] f : store.rows("faqs.txt", 24)) {
			Faq q = new Faq();
			q.faqId = f[0];
			q.uid = f[1];
			q.productId = f[2];
			q.productName = f[3];
			q.chapterId = f[4];
			q.chapterName = f[5];
			q.sectionId = f[6];
			q.sectionName = f[7];
			q.questionId = f[8];
			q.faqFlag = f[9];
			q.topicId = f[10];
			q.isTopic = f[11];
			q.content = f[12];
			q.pointContext = f[13];
			q.createTime = f[14];
			q.isAnswer = f[15];
			q.answerer = f[16];
			q.answerTime = f[17];
			q.answer = f[18];
			q.isRead = f[19];
			q.startPtag = f[20];
			q.startPosition = f[21];
			q.endPtag = f[22];
			q.endPosition = f[23];
			q.pieceId = "";
			q.pieceName = "";
			q.title = q.productName + "》" + q.chapterName
					+ (q.sectionName.isEmpty() ? "" : "》" + q.sectionName);
			faqs.add(q);
			nextId = Math.max(nextId, Integer.parseInt(q.faqId) + 1);
		}
		for (String[] f : store.rows("faq-questions.txt", 4)) {
			questions.put(f[0], new String[] { f[1], f[2], f[3] });
		}
	}

	/**
	 * FAQ_LIST_PATH (under apiurl): uid, productID (one book, optional), startIndex..endIndex
	 * (1-based rows, newest first). faqList as FaqGetAllListRequest reads it.
	 */
	synchronized void list(Http http) throws IOException {
		String uid = http.get("uid");
		if (uid.isEmpty() || store.userById(uid) == null) {
			http.json(Json.obj("code", "-1", "msg", "用户不存在"));
			return;
		}
		String book = http.get("productID");
		List<Faq> mine = new ArrayList<Faq>();
		for (Faq q : faqs) {
			if (q.uid.equals(uid) && (book.isEmpty() || book.equals(q.productId))) {
				mine.add(q);
			}
		}
		Collections.sort(mine, new Comparator<Faq>() {
			@Override
			public int compare(Faq a, Faq b) {
				return Integer.parseInt(b.faqId) - Integer.parseInt(a.faqId);
			}
		});
		int start = Math.max(1, Http.number(http.get("startIndex"), 1));
		int end = Math.min(mine.size(), Http.number(http.get("endIndex"), mine.size()));
		List<Object> list = new ArrayList<Object>();
		for (int i = start; i <= end; i++) {
			Faq q = mine.get(i - 1);
			list.add(Json.obj("faqID", q.faqId, "createTime", q.createTime, "content", q.content,
					"isTopic", q.isTopic, "boardID", "", "topicID", q.topicId, "categoryID", "",
					"isAnswer", q.isAnswer, "answerer", q.answerer, "answerTime", q.answerTime,
					"answer1", q.answer, "isRead", q.isRead, "productID", q.productId,
					"productName", q.productName, "title", q.title, "chapterID", q.chapterId,
					"chapterName", q.chapterName, "sectionID", q.sectionId,
					"selectionName", q.sectionName, "questionID", q.questionId,
					"pointContext", q.pointContext, "faqFlag", q.faqFlag,
					"startPtag", q.startPtag, "startPosition", q.startPosition,
					"endPtag", q.endPtag, "endPosition", q.endPosition, "pieceID", q.pieceId,
					"pieceName", q.pieceName, "preContext", previous(q)));
		}
		http.json(Json.obj("code", "1", "faqList", list));
	}

	/**
	 * FAQ_SUBMIT: a new question (or a follow-up when topicID is sent) of uid about productID.
	 * Code "2" when the member has not bought the book; otherwise code "1" with the new faqID,
	 * its topicID and createTime.
	 */
	synchronized void submit(Http http) throws IOException {
		String uid = http.get("uid");
		String content = http.get("content");
		if (store.userById(uid) == null || content.trim().isEmpty()) {
			http.json(Json.obj("code", "0", "msg", "提问内容不能为空"));
			return;
		}
		if (!store.bought(uid, http.get("productID"))) {
			http.json(Json.obj("code", "2", "msg", "未购买该书，不能提问"));
			return;
		}
		Faq q = new Faq();
		q.faqId = String.valueOf(nextId++);
		q.uid = uid;
		q.productId = http.get("productID");
		q.productName = http.get("productName");
		q.chapterId = http.get("chapterID");
		q.chapterName = http.get("chapterName");
		q.sectionId = http.get("selectionID");
		q.sectionName = http.get("selectionName");
		q.questionId = http.get("questionID");
		q.faqFlag = http.get("faqFlag");
		q.topicId = http.get("topicID");
		q.isTopic = q.topicId.isEmpty() ? "1" : "0";
		if (q.topicId.isEmpty()) {
			q.topicId = q.faqId;
		}
		q.content = content;
		q.pointContext = http.get("pointContext");
		q.createTime = Store.now();
		q.isAnswer = "0";
		q.answerer = "";
		q.answerTime = "";
		q.answer = "";
		q.isRead = "0";
		q.startPtag = http.get("startPtag");
		q.startPosition = http.get("startPosition");
		q.endPtag = http.get("endPtag");
		q.endPosition = http.get("endPosition");
		q.pieceId = http.get("pieceID");
		q.pieceName = http.get("pieceName");
		q.title = http.get("title");
		faqs.add(q);
		http.json(Json.obj("code", "1", "createTime", q.createTime, "faqID", q.faqId, "topicID",
				q.topicId));
	}

	/** FAQ_ANSWER_COUNT: per book, the answers uid has not read yet. */
	synchronized void answerCount(Http http) throws IOException {
		String uid = http.get("uid");
		if (store.userById(uid) == null) {
			http.json(Json.obj("code", "-1", "msg", "用户不存在"));
			return;
		}
		Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
		for (Faq q : faqs) {
			if (q.uid.equals(uid) && "1".equals(q.isAnswer)) {
				Integer n = counts.get(q.productId);
				counts.put(q.productId, (n == null ? 0 : n) + ("0".equals(q.isRead) ? 1 : 0));
			}
		}
		List<Object> list = new ArrayList<Object>();
		for (Map.Entry<String, Integer> e : counts.entrySet()) {
			list.add(Json.obj("productID", e.getKey(), "faqCnt", String.valueOf(e.getValue())));
		}
		http.json(Json.obj("code", "1", "faqCntList", list));
	}

	/** Whether the app has reported the answer to faqId as read (tests read it). */
	public synchronized boolean isRead(String faqId) {
		for (Faq q : faqs) {
			if (q.faqId.equals(faqId)) {
				return "1".equals(q.isRead);
			}
		}
		return false;
	}

	/** FAQ_MARK_READ: faqIDs (comma separated) whose answers were read. */
	synchronized void markRead(Http http) throws IOException {
		int marked = 0;
		for (String id : Http.list(http.get("faqIDs"), ",")) {
			for (Faq q : faqs) {
				if (q.faqId.equals(id) && "1".equals(q.isAnswer)) {
					q.isRead = "1";
					marked++;
				}
			}
		}
		http.json(Json.obj("code", marked > 0 ? "1" : "0"));
	}

	/**
	 * CHECK_QUES_IDS_PATH: where questionID sits (the app sends its fields as request headers).
	 * infoMap names the chapter, section and book; code "0" for an unknown question.
	 */
	void checkQuestionIds(Http http) throws IOException {
		String id = http.get("questionID");
		if (id.isEmpty()) {
			id = header(http, "questionID");
		}
		String[] where = questions.get(id);
		Store.Book book = where == null ? null : store.books.get(where[0]);
		if (book == null) {
			http.json(Json.obj("code", "0", "msg", "试题不存在"));
			return;
		}
		Map<String, Object> info = Json.obj("chapterID", where[1], "sectionID", where[2],
				"ebookName", book.name);
		synchronized (store) {
			for (Store.Chapter c : store.chapters) {
				if (c.bookId.equals(where[0]) && c.chapterId.equals(where[1])) {
					info.put("chapterName", c.chapterName);
					if (c.sectionId.equals(where[2])) {
						info.put("sectionName", c.sectionName);
					}
				}
			}
		}
		http.json(Json.obj("code", "1", "infoMap", info));
	}

	/** The question a follow-up continues (the first of its topic), or "". */
	private String previous(Faq q) {
		if (!"0".equals(q.isTopic)) {
			return "";
		}
		for (Faq t : faqs) {
			if (t.topicId.equals(q.topicId) && "1".equals(t.isTopic)) {
				return t.content;
			}
		}
		return "";
	}

	private static String header(Http http, String name) {
		String v = http.exchange.getRequestHeaders().getFirst(name);
		return v == null ? "" : v;
	}

}
