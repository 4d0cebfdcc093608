/*
 * Pulls the member's favourite and mistake questions from the member API into the local database,
 * then reads the exam e-book record back from it, on a loader background thread. syncMemberQues
 * pages through the server 200 questions at a time, first for isRecycled "0" and then "1". Each
 * page stores question types, questions, options and parent questions, then the
 * e-book/chapter/section tree from the same response, and finally the last server time is
 * recorded. The loader keeps its last result in cachedBook, which the lifecycle overrides deliver,
 * reuse and clear.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.AsyncTaskLoader;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.data.QuestionTypeDao;
import com.obdera.chinaacc.ebook.exam.model.EbookTreeRow;
import com.obdera.chinaacc.ebook.exam.model.ExamChapter;
import com.obdera.chinaacc.ebook.exam.model.ExamCourseInfo;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.model.ExamSection;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.QuestionInfo;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.chinaacc.ebook.exam.parser.QuesTypeParser;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步我的题
 */
public class MemberQuesLoader extends AsyncTaskLoader<ExamEbook> {
	/** 缓存的加载结果 */
	private ExamEbook cachedBook;
	/**
	 * DAO used for the final read and the sync timestamp; the sync steps create their own ExamDao
	 * instances.
	 */
	private ExamDao bookDb;

	public MemberQuesLoader(Context context) {
		super(context);
		bookDb = new ExamDao();
	}

	@Override
	public ExamEbook loadInBackground() {
		return loadData();
	}

	/**
	 * Exceptions from the sync are swallowed, so with no network or a failed page this still
	 * returns whatever the database already holds.
	 */
	public ExamEbook loadData() {
		try {
			syncMemberQues();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String bookId = PageExtra.getUserId();
		String examEbookId = AppPreferences.getInstance().getExamEbookId();
		// The record is looked up by PageExtra.getUserId() and the exam e-book id from
		// preferences, the same pair the sync used for deleting and saving.
		return bookDb.loadEbookRecord(bookId, examEbookId);
	}

	/**
	 * 同步我的题，写入数据库
	 * 
	 * @throws Exception
	 */
	private void syncMemberQues() throws Exception {
		// Without a network nothing is fetched or deleted and the stored update time is left as it
		// was.
		if (NetworkUtil.isNetworkAvailable(getContext())) {
			String[] cflagList = { "0", "1" };
			boolean hasMore = false;
			// Overwritten on every page, so after both passes it holds the serverTime of the last
			// page fetched.
			String loadTime = "";
			String bookId = PageExtra.getUserId();
			ExamDao dataService = new ExamDao();
			String res = AppPreferences.getInstance().getExamEbookId();
			// Existing records for the book are deleted once the first page has arrived. A sync
			// that fails midway leaves only the pages fetched so far.
			boolean cleared = false;
			for (String cflag : cflagList) {
				// The index window restarts at 1..200 for each isRecycled pass and moves by 200
				// per page: 1..200, 201..400, and so on.
				int startIndex = 1;
				int endIndex = 200;
				do {
					String time = DateUtils.currentDateTime();
					String pkey = HashUtil
							.hash(bookId + time + AppConfig.getPersonalKey());
					String url = AppConfig.getMemberApi()
							+ AppConstants.GET_MEMBER_QUES;
					Map<String, String> params = new HashMap<String, String>();
					params.put("time", time);
					// The uid parameter carries the value of PageExtra.getUserId().
					params.put("uid", bookId);
					// cflag is always sent as "0"; the loop value goes into the isRecycled
					// parameter below.
					params.put("cflag", "0");
					params.put("startindex", startIndex + "");
					params.put("endindex", endIndex + "");
					params.put("isRecycled", cflag);
					// loadTime is always sent empty; the local loadTime is only stored at the end,
					// never sent.
					params.put("loadTime", "");
					params.put("pkey", pkey);
					String ebookId = AppPreferences.getInstance()
							.getExamEbookId();
					params.put("ebookID", ebookId);
					params.put("phoneType", "1");
					Logger.debug("getQues",
							"getMemberQues url = "
									+ StringUtil.buildUrl(url, params));
					// A null result throws out of the whole sync, so saveBookUpdate is skipped and
					// the remaining pages and pass are not fetched.
					String result = AppUtils.getRequestWithParams(url, params);
					Logger.debug("result", "result = " + result);
					if (result == null) {
						throw new Exception("网络获取我的习题失败");
					}
					// The response is parsed before the delete, so a first page that is not valid
					// JSON throws here and leaves the old records untouched.
					loadTime = parseServerTime(result);
					// Deletion happens only once across both passes, so the isRecycled "1" pages
					// are added to the "0" pages rather than replacing them.
					if (!cleared) {
						dataService.deleteBookRecords(bookId, res, false);
						cleared = true;
					}
					// Questions are saved before the e-book tree; both steps parse the same
					// response string again.
					hasMore = parseQuestions(result);
					saveEbooks(result);
					// Example: a pass with 450 questions fetches 1..200 and 201..400 (200 each,
					// hasMore true), then 401..600 with 50, and stops. Exactly 200 questions cost
					// one extra request that returns none.
					startIndex += 200;
					endIndex += 200;

				} while (hasMore);

			}
			String ebookId = AppPreferences.getInstance().getExamEbookId();
			// Only reached when every page of both passes succeeded.
			bookDb.saveBookUpdate(bookId, ebookId, loadTime);
		}
	}

	/**
	 * 解析同步服务器时间
	 * 
	 * @param result
	 * @return
	 * @throws Exception
	 */
	private String parseServerTime(String result) throws Exception {
		// optString returns "" when serverTime is absent; invalid JSON throws.
		JSONObject json = new JSONObject(result);
		return json.optString("serverTime");
	}

	/**
	 * 解析同步电子书
	 * 
	 * @param result
	 * @throws Exception
	 */
	private void saveEbooks(String result) throws Exception {
		// Records with no ebookList, or an empty one, write nothing to the tree tables.
		JSONObject json = new JSONObject(result);
		JSONArray ebookJsonArr = json.optJSONArray("ebookList");
		if (ebookJsonArr != null && ebookJsonArr.length() > 0) {
			int length = ebookJsonArr.length();
			List<ExamEbook> ebooks = new ArrayList<ExamEbook>();
			List<ExamChapter> chapters = new ArrayList<ExamChapter>();
			List<ExamSection> sections = new ArrayList<ExamSection>();
			List<EbookTreeRow> treeRows = new ArrayList<EbookTreeRow>();
			for (int i = 0; i != length; i++) {
				JSONObject o = ebookJsonArr.getJSONObject(i);
				String ebookID = o.optString("ebookID");
				String ebookName = o.optString("ebookName");
				String chapterID = o.optString("chapterID");
				String chapterName = o.optString("chapterName");
				String sectionID = o.optString("sectionID");
				String sectionName = o.optString("sectionName");
				// Each element becomes one flat row carrying all three levels; buildEbookTree
				// turns the rows into distinct objects.
				EbookTreeRow treeRow = new EbookTreeRow(ebookID, ebookName,
						chapterID, chapterName, sectionID, sectionName);
				treeRows.add(treeRow);
			}
			buildEbookTree(treeRows, ebooks, chapters, sections);
			ExamDao dataService = new ExamDao();
			SQLiteDatabase db = dataService.getDatabase();
			// The e-books, chapters and sections of one page are written in a single transaction.
			db.beginTransaction();
			dataService.saveEbooks(ebooks);
			dataService.saveChapters(chapters);
			dataService.saveSections(sections);
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * 生成layer树
	 * 
	 * @param treeRows
	 * @param ebooks
	 * @param chapters
	 * @param sections
	 */
	private static void buildEbookTree(List<EbookTreeRow> treeRows,
			List<ExamEbook> ebooks, List<ExamChapter> chapters,
			List<ExamSection> sections) {
		// Every built object carries the uid from preferences, not PageExtra.getUserId().
		String uid = AppPreferences.getInstance().getUid();
		// 获取电子书列表
		List<String> ebookIdList = new ArrayList<String>();
		// Ids are collected in first-seen order; List.contains keeps each one once, at quadratic
		// cost in the row count.
		for (EbookTreeRow row : treeRows) {
			String ebookId = row.ebookId;
			if (!ebookIdList.contains(ebookId)) {
				ebookIdList.add(ebookId);
			}
		}
		// 对每个电子书，获取它的章节列表
		for (String ebookId : ebookIdList) {
			// Example: rows (E1,C1,S1), (E1,C1,S2), (E1,C2,S3) give one ebook E1, chapters C1 and
			// C2, and sections S1, S2 and S3, each created with order 0.
			String ebookName = findEbookName(treeRows, ebookId);
			ExamEbook ebook = new ExamEbook(uid, ebookId, ebookName, null, 0,
					null);
			ebooks.add(ebook);
			List<String> chapterIdList = new ArrayList<String>();
			for (EbookTreeRow row : treeRows) {
				if (ebookId.equals(row.ebookId)) {
					if (!chapterIdList.contains(row.chapterId)) {
						chapterIdList.add(row.chapterId);
					}
				}
			}

			// 对每个章节，获取它的节列表
			for (String chapterId : chapterIdList) {
				ExamChapter chapter;
				// The name lookup matches on chapter id alone, so if two e-books share a chapter
				// id, the name from the first such row in the list is used for both.
				String chapterName = findChapterName(treeRows, chapterId);
				chapter = new ExamChapter(uid, ebookId, chapterId, chapterName,
						0, null);
				chapters.add(chapter);

				List<String> sectionIdList = new ArrayList<String>();
				for (EbookTreeRow row : treeRows) {
					// Sections are grouped under both ebook and chapter id, so the same section id
					// can appear under several chapters.
					if (ebookId.equals(row.ebookId) && chapterId.equals(row.chapterId)) {
						if (!sectionIdList.contains(row.sectionId)) {
							sectionIdList.add(row.sectionId);
						}
					}
				}

				// 对每个节，构造它的对象数据
				for (String sectionId : sectionIdList) {
					String sectionName = findSectionName(treeRows, sectionId);
					ExamSection section = new ExamSection(sectionId,
							sectionName, 0, chapterId, uid, ebookId);
					sections.add(section);
				}
			}
		}
	}

	/**
	 * 根据树的顺序表格查找电子书名称
	 * 
	 * @param ebookRecordList
	 * @param ebookId
	 * @return
	 */
	private static String findEbookName(List<EbookTreeRow> ebookRecordList,
			String ebookId) {
		// Returns the name from the first row with this id, or null when none matches; ids passed
		// in come from these rows, so a match exists.
		for (EbookTreeRow row : ebookRecordList) {
			if (ebookId.equals(row.ebookId)) {
				return row.ebookName;
			}
		}
		return null;
	}

	/**
	 * 根据树的顺序表格查找节名称
	 * 
	 * @param ebookRecordList
	 * @param sectionId
	 * @return
	 */
	private static String findSectionName(List<EbookTreeRow> ebookRecordList,
			String sectionId) {
		// Matches on section id alone across all e-books and chapters; returns null when nothing
		// matches.
		for (EbookTreeRow row : ebookRecordList) {
			if (sectionId.equals(row.sectionId)) {
				return row.sectionName;
			}
		}
		return null;
	}

	/**
	 * 从树的顺序表格查找章节名称
	 * 
	 * @param ebookRecordList
	 * @param chapterId
	 * @return
	 */
	private static String findChapterName(List<EbookTreeRow> ebookRecordList,
			String chapterId) {
		// Matches on chapter id alone; the first matching row wins.
		for (EbookTreeRow row : ebookRecordList) {
			if (chapterId.equals(row.chapterId)) {
				return row.chapterName;
			}
		}
		return null;
	}

	/**
	 * 解析同步习题
	 * 
	 * @param result
	 * @return
	 * @throws JSONException
	 */
	private boolean parseQuestions(String result) throws JSONException {
		boolean hasMore = false;
		JSONObject json = new JSONObject(result);
		JSONArray quesJsonArr = json.optJSONArray("questionsInfo");
		JSONArray parentQuesJsonArr = json.optJSONArray("ebookParentQues");
		JSONArray quesOptJsonArr = json.optJSONArray("ebookQuesOption");
		JSONArray quesTypeJsonArr = json.optJSONArray("quesTypeList");
		// parseQuesTypes returns null for a missing or empty quesTypeList, and that null is handed
		// straight to saveAll.
		List<ExamCourseInfo> quesTypeList = new QuesTypeParser()
				.parseQuesTypes(quesTypeJsonArr);
		// Question types are saved outside the transaction below, so they stay even if the
		// question writes roll back.
		new QuestionTypeDao().saveAll(quesTypeList);
		ExamDao dataService = new ExamDao();
		SQLiteDatabase db = dataService.getDatabase();
		// Questions, options and parent questions of one page commit together. An exception such
		// as a missing quesTypeID rolls them all back and propagates, ending the sync.
		db.beginTransaction();
		try {
			// hasMore depends only on the questionsInfo count; options and parent questions do not
			// affect paging.
			hasMore = saveQuestions(hasMore, quesJsonArr, dataService);
			saveQuesOptions(quesOptJsonArr, dataService);
			saveParentQuestions(parentQuesJsonArr, dataService);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return hasMore;
	}

	/**
	 * 解析电子书习题的父试题
	 * 
	 * @param parentQuesJsonArr
	 * @param dataService
	 * @throws JSONException
	 */
	private void saveParentQuestions(JSONArray parentQuesJsonArr,
			ExamDao dataService) throws JSONException {
		// Parent questions are stored as ordinary QuestionInfo rows through saveQuestion, with no
		// member record.
		if (parentQuesJsonArr != null && parentQuesJsonArr.length() > 0) {
			int parentQuesLen = parentQuesJsonArr.length();
			for (int i = 0; i < parentQuesLen; i++) {
				QuestionInfo parentQuesBean = new QuestionInfo();
				JSONObject pQuesJSONObject = parentQuesJsonArr.getJSONObject(i);
				// getInt throws when quesTypeID is missing or not numeric, which aborts and rolls
				// back the whole page.
				parentQuesBean
						.setQuesTypeID(pQuesJSONObject.getInt("quesTypeID"));
				parentQuesBean.setCreateTime(pQuesJSONObject.optString("createTime"));
				// Server keys are stored into these setters as mapped here, for example
				// limitMinute into quesAnalysis and modifyStatus into quesOrder; readers of the
				// table rely on the same mapping.
				parentQuesBean.setQuesAnalysis(pQuesJSONObject
						.optString("limitMinute"));
				parentQuesBean
						.setQuesTip(pQuesJSONObject.optString("lecture"));
				parentQuesBean
						.setQuestionID(pQuesJSONObject.optString("questionID"));
				parentQuesBean.setCorrectAnswer(pQuesJSONObject.optString("answer"));
				parentQuesBean.setReferenceAnswer(pQuesJSONObject.optString("analysis"));
				parentQuesBean.setQuesRemark(pQuesJSONObject.optString("splitScore"));
				parentQuesBean.setQuesTag(pQuesJSONObject.optString("creator"));
				parentQuesBean.setChapterTitle(pQuesJSONObject.optString("content"));
				parentQuesBean.setQuesOrder(pQuesJSONObject
						.optString("modifyStatus"));
				parentQuesBean.setQuestionSource(pQuesJSONObject.optString("parentID"));
				parentQuesBean.setChapterID(pQuesJSONObject.optString("chapterid"));
				parentQuesBean.setSectionID(pQuesJSONObject.optString("sectionID"));
				parentQuesBean.setEbookID(pQuesJSONObject.optString("ebookid"));
				parentQuesBean.setQuesViewType(pQuesJSONObject
						.optInt("quesViewType"));
				parentQuesBean.setQuestionText(pQuesJSONObject
						.optString("paperviewid"));
				parentQuesBean.setDifficulty(pQuesJSONObject.optString("sequence"));
				parentQuesBean.setUid(AppPreferences.getInstance().getUid());
				dataService.saveQuestion(parentQuesBean);
			}
		}
	}

	/**
	 * 解析同步电子书习题的选项
	 * 
	 * @param quesOptJsonArr
	 * @param dataService
	 * @throws JSONException
	 */
	private void saveQuesOptions(JSONArray quesOptJsonArr,
			ExamDao dataService) throws JSONException {
		if (quesOptJsonArr != null && quesOptJsonArr.length() > 0) {
			int quesOptLen = quesOptJsonArr.length();
			for (int i = 0; i < quesOptLen; i++) {
				QuestionOption questionOpt = new QuestionOption();
				JSONObject questionOptionJSONObject = quesOptJsonArr
						.getJSONObject(i);
				// The option's question id is stored in optionImage, sequence in optionValue,
				// quesValue in optionLabel and quesOption in optionText.
				questionOpt.setOptionImage(questionOptionJSONObject
						.optString("questionID"));
				questionOpt.setOptionValue(questionOptionJSONObject
						.optString("sequence"));
				questionOpt.setOptionLabel(questionOptionJSONObject
						.optString("quesValue"));
				questionOpt.setOptionText(questionOptionJSONObject
						.optString("quesOption"));
				dataService.saveQuestionOption(questionOpt);
			}
		}
	}

	/**
	 * 解析同步的电子书习题
	 * 
	 * @param hasMore
	 * @param quesJsonArr
	 * @param dataService
	 * @return
	 * @throws JSONException
	 */
	private boolean saveQuestions(boolean hasMore, JSONArray quesJsonArr,
			ExamDao dataService) throws JSONException {
		if (quesJsonArr != null && quesJsonArr.length() > 0) {
			int quesLen = quesJsonArr.length();
			// A full page of exactly 200 questions is taken to mean more may follow; any shorter
			// page ends the pass.
			if (quesLen == 200) {
				hasMore = true;
			}
			for (int i = 0; i < quesLen; i++) {
				QuestionInfo question = new QuestionInfo();
				JSONObject questionJSONObject = quesJsonArr.getJSONObject(i);
				question.setQuesTypeID(questionJSONObject.getInt("quesTypeID"));
				question.setCreateTime(questionJSONObject.optString("createTime"));
				question.setQuesAnalysis(questionJSONObject
						.optString("limitMinute"));
				question.setQuesTip(questionJSONObject
						.optString("lecture"));
				question.setQuestionID(questionJSONObject
						.optString("questionID"));
				question.setCorrectAnswer(questionJSONObject.optString("answer"));
				question.setReferenceAnswer(questionJSONObject.optString("analysis"));
				question.setChapterTitle(questionJSONObject.optString("content"));
				question.setQuestionSource(questionJSONObject.optString("parentID"));
				question.setChapterID(questionJSONObject.optString("chapterID"));
				question.setSectionID(questionJSONObject.optString("sectionID"));
				question.setEbookID(questionJSONObject.optString("ebookID"));
				question.setQuesViewType(questionJSONObject
						.optInt("quesViewType"));
				question.setQuestionText(questionJSONObject
						.optString("paperviewid"));
				question.setDifficulty(questionJSONObject.optString("sequence"));
				question.setUid(AppPreferences.getInstance().getUid());
				dataService.saveQuestion(question);
				// cFlag 1 files the question under the mistake book; any other value, including a
				// missing one (optInt gives 0), files it under favourites.
				int cFlag = questionJSONObject.optInt("cFlag");
				String userQuesType;
				if (cFlag == 1) {
					userQuesType = "QZ_MEMBER_MIS_QUES";
				} else {
					userQuesType = "QZ_MEMBER_FAV_QUES";
				}
				int isRecycled = questionJSONObject.optInt("isRecycled");
				// isRecycled 2 removes the member's record from that book instead of saving it;
				// the question row itself stays.
				if (2 == isRecycled) {
					dataService.deleteUserQuestion(userQuesType,
							question.getUid(), question.getQuestionID());
				} else {
					String chapterName = questionJSONObject
							.optString("chapterName");
					String sectionName = questionJSONObject
							.optString("sectionName");
					// Example: cFlag 2 with isRecycled 1 builds a bean that is favourite, not
					// mistake, and recycled, saved under QZ_MEMBER_FAV_QUES. cFlag 0 also goes to
					// favourites, but with both flags false.
					MemberQuesBean mQues = new MemberQuesBean(question,
							chapterName, sectionName, 1 == isRecycled,
							cFlag == 2, cFlag == 1, true,
							false);
					String opt = questionJSONObject.optString("userAnswer");
					mQues.setUserChoice(opt);
					dataService.saveQuestionRecord(userQuesType, mQues,
							1 == isRecycled, true);
				}
			}
		}
		return hasMore;
	}

	@Override
	protected void onStartLoading() {
		// A cached result is delivered immediately, then reloaded only if content changed or
		// nothing is cached yet.
		if (cachedBook != null) {
			deliverResult(cachedBook);
		}
		if (takeContentChanged() || cachedBook == null) {
			forceLoad();
		}
	}

	@Override
	public void onCanceled(ExamEbook chapters) {
		// A cancelled load drops the cache so the next start reloads.
		super.onCanceled(chapters);
		clearCache();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void deliverResult(ExamEbook data) {
		// After a reset the cache is cleared, then set to the data anyway; the result is forwarded
		// only while the loader is started.
		if (isReset()) {
			clearCache();
		}
		cachedBook = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Stopping first cancels any running load before the cache is dropped.
		onStopLoading();
		clearCache();
	}

	public void clearCache() {
		cachedBook = null;
	}
}
