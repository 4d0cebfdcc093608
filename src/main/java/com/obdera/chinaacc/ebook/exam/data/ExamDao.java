/*
 * Reads and writes the local SQLite exam store: question and option rows, a user's favourite and
 * wrong-question tables, the per-user book, chapter and section summary tables, error records,
 * update times and exercise records. All methods share one SQLiteDatabase handle taken from
 * DatabaseManager, and most fetch it again when it is null or closed before use. Most writes
 * update by a key and insert only when no row changed. Methods that return a Cursor hand it to the
 * caller, while the rest close their cursors in finally. loadEbookRecord builds the book, chapter
 * and section tree from counts in the favourite and wrong-question tables and writes the book
 * total back.
 */
package com.obdera.chinaacc.ebook.exam.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.exam.model.ExamChapter;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.model.ExamSection;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.QuestionBase;
import com.obdera.chinaacc.ebook.exam.model.QuestionInfo;
import com.obdera.chinaacc.ebook.exam.model.QuestionOption;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 题库表操作
 * 
 */
public class ExamDao {

	public ExamDao() {

	}

	/**
	 * Single handle shared by every method. It is set when the DAO is created, and the guards at
	 * the top of the methods replace it in place when it is null or closed.
	 */
	private SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();

	/**
	 * Returns the handle as last stored in the field; no reopen check runs here, so it may already
	 * be closed.
	 */
	public SQLiteDatabase getDatabase() {
		return database;
	}

	/** 查询试卷知识点下的试题 */
	public Cursor getPaperQuestions(String knowledgeId, String pType, boolean isSubQues) {
		// Matches knowledgeId against the paperid column. The caller owns the returned cursor and
		// must close it; it is null if the query throws.
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;
		try {
			// isSubQues true keeps child rows (parentID other than 0); false keeps top-level rows
			// with parentID 0. With pType "u1" the clause is paperid = ? and uid = ? and parentID
			// = 0, bound to knowledgeId and "u1".
			String sql = "paperid = ? and uid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
			String[] selectionArgs = new String[] { knowledgeId, pType };
			// An empty pType drops the uid filter, so rows of every user match, and one bind arg
			// is left for the single placeholder.
			if (StringUtil.isEmpty(pType)) {
				sql = "paperid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
				selectionArgs = new String[] { knowledgeId };
			}
			// Only top-level questions are ordered, by quesViewType ascending; child rows come
			// back in whatever order SQLite returns.
			if (isSubQues) {
				cursor = database.query("qz_question", null, sql, selectionArgs, null, null, null);
			} else {
				cursor = database.query("qz_question", null, sql, selectionArgs, null, null,
						"quesViewType asc");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/*
	 * 根据父试题id查询是否复合题
	 * 
	 * ParentId 父试题Id
	 */
	public boolean hasChildRecords(String tableStr, String quesId) {
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] selectionArgs = new String[] { quesId };
			// Looks in the given table for rows whose parentID equals quesId; any such row marks
			// quesId as a composite question.
			cursor = database.query(tableStr, null, "parentID = ?", selectionArgs, null, null, null);
			// The loop body runs at most once: the first row returns true, and the finally block
			// still closes the cursor.
			while (cursor.moveToNext()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Reached when no child row exists or the query threw.
		return false;

	}

	/** 保存用户的错题和收藏 */
	public boolean saveQuestionRecord(String tableStr, QuestionBase questionBase, boolean isRecycle, boolean isUpload) {
		boolean flag = false;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}

			// Keyed on questionID and userID: the update below rewrites an existing row, and a new
			// row is inserted only when it changes none.
			ContentValues contentValues = new ContentValues();
			contentValues.put("questionID", questionBase.getQuestionID());
			contentValues.put("chapterID", questionBase.getChapterID());
			contentValues.put("userID", questionBase.getUid());
			contentValues.put("bookID", questionBase.getEbookID());
			contentValues.put("sectionID", questionBase.getSectionID());
			contentValues.put("createTime", DateUtils.currentDateTime());
			// Booleans are bound as 1 or 0, the values that clearRecycledQuestions, countRecords
			// and deleteBookFavMis compare against as the string "1".
			contentValues.put("isRecycle", isRecycle);
			contentValues.put("isUpload", isUpload);
			// Every save resets isDelete to 0, so a saved question is counted again by the count
			// queries that skip deleted rows.
			contentValues.put("isDelete", 0);

			// Only MemberQuesBean carries the answer and the chapter and section names; for other
			// QuestionBase types those columns are left unchanged on update and unset on insert.
			if (questionBase instanceof MemberQuesBean) {
				contentValues.put("user_answer", ((MemberQuesBean) questionBase).getUserChoice());
				contentValues.put("chapterName", ((MemberQuesBean) questionBase).getChapterName());
				contentValues.put("sectionName", ((MemberQuesBean) questionBase).getSectionName());
			}

			String whereClause = "questionID=? and userID=?";
			String[] whereArgs = new String[] { questionBase.getQuestionID(), questionBase.getUid(), };
			int rows = database.update(tableStr, contentValues, whereClause, whereArgs);
			if (rows <= 0) {
				database.insert(tableStr, null, contentValues);
			}
			// True means neither call threw; the row id returned by insert is not checked.
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/** 查询用户的错题和收藏 */
	public Cursor queryUserQuestions(String uid, String questionId, String tableStr) {
		Cursor cursor = null;
		try {
			// A null uid becomes an empty string so it can be bound; it then matches only rows
			// whose userID is empty.
			if (uid == null) {
				uid = "";
			}
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] selectionArgs = new String[] { uid, questionId };
			// The caller owns and closes the cursor; it is null if the query throws.
			cursor = database.query(tableStr, null, "userID = ? and questionID = ?", selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/** 获取用户试题的子试题题ID */
	public ArrayList<String> getChildQuestionIds(String quesId) {
		ArrayList<String> subIds = new ArrayList<String>();
		Cursor cursor = null;
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		String[] selectionArgs = new String[] { quesId };
		try {
			// Always reads qz_question, unlike hasChildRecords, which takes the table name.
			cursor = database.rawQuery("select questionid from qz_question where parentID = ?", selectionArgs);
			while (cursor.moveToNext()) {
				subIds.add(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Empty when there are no children or the query failed; the two cases are not told apart.
		return subIds;
	}

	/** 插入或更新试题 */
	public void saveQuestion(QuestionInfo questionInfo) {
		// 先whereClause查询，有记录，则更新，无记录，则插入
		StringBuffer whereClause = new StringBuffer("questionid = ?");
		// The where clause grows with each non-empty identifier. For questionID "q1", chapterID
		// "3", an empty sectionID, questionText "p9" and an empty ebookID it becomes questionid =
		// ? and chapterid = ? and paperid = ? with args q1, 3, p9.
		ArrayList<String> whereArgsList = new ArrayList<String>();
		whereArgsList.add(questionInfo.getQuestionID());
		if (StringUtil.isNotEmpty(questionInfo.getChapterID())) {
			whereClause.append(" and chapterid = ?");
			whereArgsList.add(questionInfo.getChapterID());
		}
		if (StringUtil.isNotEmpty(questionInfo.getSectionID())) {
			whereClause.append(" and sectionid = ?");
			whereArgsList.add(questionInfo.getSectionID());
		}
		if (StringUtil.isNotEmpty(questionInfo.getQuestionText())) {
			whereClause.append(" and paperid = ?");
			// getQuestionText() fills paperid both here and in the values below, so a saved row is
			// matched again by a later call with the same bean.
			whereArgsList.add(questionInfo.getQuestionText());
		}
		if (StringUtil.isNotEmpty(questionInfo.getEbookID())) {
			whereClause.append(" and ebookid = ?");
			whereArgsList.add(questionInfo.getEbookID());
		}
		// Args are appended in the same order as their placeholders; keeping the two in step is
		// what lets each ? bind the right value.
		String[] whereArgs = whereArgsList.toArray(new String[0]);
		ContentValues cv = new ContentValues();
		cv.put("quesTypeID", questionInfo.getQuesTypeID()); // 试题类型ID
		cv.put("createTime", questionInfo.getCreateTime());
		cv.put("limitMinute", questionInfo.getQuesAnalysis()); // 答题时长
		cv.put("lecture", questionInfo.getQuesTip()); // 试题解析视频
		cv.put("questionid", questionInfo.getQuestionID()); // 试题ID
		cv.put("answer", questionInfo.getCorrectAnswer()); // 试题答案
		cv.put("score", questionInfo.getScore()); // 试题分数
		cv.put("splitScore", questionInfo.getQuesRemark()); // 试题积累点
		cv.put("creator", questionInfo.getQuesTag()); // 试题来源
		cv.put("content", questionInfo.getChapterTitle()); // 试题题干
		cv.put("modifyStatus", questionInfo.getQuesOrder()); // 排序
		cv.put("parentID", questionInfo.getQuestionSource()); // 父ID，如果是父试题，则值为0；如果是子试题，则值为非0的父试题ID，需要根据这个父ID去查询该父试题下面的子试题列表
		cv.put("quesViewType", questionInfo.getQuesViewType()); // 试题显示类型ID
		cv.put("paperid", questionInfo.getQuestionText()); // 试卷ID
		cv.put("chapterid", questionInfo.getChapterID()); // 章节ID
		cv.put("ebookid", questionInfo.getEbookID());
		cv.put("analysis", questionInfo.getReferenceAnswer()); // 答案解析（文字描述）
		// A missing or "0" difficulty leaves sequence out, so an update keeps the stored value and
		// an insert leaves it unset.
		if (StringUtil.isNotEmpty(questionInfo.getDifficulty()) && !"0".equals(questionInfo.getDifficulty())) {
			cv.put("sequence", questionInfo.getDifficulty()); // 难度（等级）
		}
		cv.put("sectionid", questionInfo.getSectionID());
		cv.put("user_answer", questionInfo.getUserAnswer()); // 用户答案
		// Same rule for uid: an empty or "0" uid never overwrites a stored one.
		if (StringUtil.isNotEmpty(questionInfo.getUid()) && !"0".equals(questionInfo.getUid())) {
			cv.put("uid", questionInfo.getUid());
		}

		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			// If the where clause matches several rows, all of them are rewritten with these
			// values; insert runs only when none matched.
			int count = database.update("qz_question", cv, whereClause.toString(), whereArgs);
			if (count <= 0) {
				database.insert("qz_question", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 插入或更新试题选项 */
	public void saveQuestionOption(QuestionOption questionOption) {
		// Option rows are keyed by the pair stored as questionID (from getOptionImage) and
		// quesValue (from getOptionLabel); getQuestionOptions reads the same columns back into the
		// same setters.
		String whereClause = "questionID= ? and quesValue = ?";
		String[] whereArgs = new String[] { questionOption.getOptionImage(), questionOption.getOptionLabel() };
		ContentValues cv = new ContentValues();
		cv.put("questionID", questionOption.getOptionImage());
		cv.put("quesOption", questionOption.getOptionText());
		cv.put("quesValue", questionOption.getOptionLabel());
		// sequence only orders options in getQuestionOptions and is not read back into the bean.
		cv.put("sequence", questionOption.getOptionValue());
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			int count = database.update("qz_question_option", cv, whereClause, whereArgs);
			if (count <= 0) {
				database.insert("qz_question_option", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 查询小节的试题 */
	public Cursor getSectionQuestions(String order, String pType, boolean isSubQues) {
		// Same shape as getPaperQuestions, with the first argument matched against sectionID and
		// no ordering for either kind of row. The caller owns the cursor; it is null if the query
		// throws.
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;
		try {
			String sql = "sectionID = ? and uid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
			String[] selectionArgs = new String[] { order, pType };
			// An empty pType drops the uid condition and its bind arg.
			if (StringUtil.isEmpty(pType)) {
				sql = "sectionID = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
				selectionArgs = new String[] { order };
			}
			cursor = database.query("qz_question", null, sql, selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/** 查询章节的试题 */
	public Cursor getChapterQuestions(String order, String pType, boolean isSubQues) {
		// Same as getSectionQuestions but filtered on chapterid.
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;
		try {
			String sql = "chapterid = ? and uid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
			String[] selectionArgs = new String[] { order, pType };
			if (StringUtil.isEmpty(pType)) {
				sql = "chapterid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
				selectionArgs = new String[] { order };
			}
			cursor = database.query("qz_question", null, sql, selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/** 根据试题ID查询试题 */
	public Cursor getQuestionById(String questionId, String uid, boolean isSubQues) {
		// Matches only rows with this questionID whose parent state fits isSubQues; asking for a
		// child question with isSubQues false yields an empty cursor, not the row.
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;
		try {
			String sql = "questionID = ? and uid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
			String[] selectionArgs = new String[] { questionId, uid };
			// An empty uid matches the question for any user.
			if (StringUtil.isEmpty(uid)) {
				sql = "questionID = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
				selectionArgs = new String[] { questionId };
			}
			cursor = database.query("qz_question", null, sql, selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/** 根据版本查询试题 */
	public Cursor getEbookQuestions(String order, String pType, boolean isSubQues) {
		// Filters on ebookid; with an empty pType every user's questions of that book match.
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;
		try {
			String sql = "ebookid = ? and uid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
			String[] selectionArgs = new String[] { order, pType };
			if (StringUtil.isEmpty(pType)) {
				sql = "ebookid = ? and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
				selectionArgs = new String[] { order };
			}
			cursor = database.query("qz_question", null, sql, selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/** 查询用户的试题 */
	public Cursor getUserQuestions(String pType, boolean isSubQues) {
		// Unlike the other question queries, the uid filter is always applied, so an empty pType
		// matches only rows whose uid is empty.
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		Cursor cursor = null;
		try {
			String[] selectionArgs = new String[] { pType };
			String sql = "uid = ?" + "and " + (isSubQues ? "parentID not like 0" : "parentID = 0");
			cursor = database.query("qz_question", null, sql, selectionArgs, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/** 查询试题的选项 */
	public ArrayList<QuestionOption> getQuestionOptions(String quesId) {
		Cursor cursor = null;
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		// Ordered by sequence ascending, so options come back in the order given by
		// getOptionValue() when they were saved.
		String sql = "select questionid,quesOption,quesValue from qz_question_option where questionId = ?"
				+ " order by sequence Asc";
		ArrayList<QuestionOption> options = new ArrayList<QuestionOption>();
		try {
			cursor = database.rawQuery(sql, new String[] { quesId });
			while (cursor.moveToNext()) {
				QuestionOption option = new QuestionOption();
				option.setOptionImage(cursor.getString(0));
				option.setOptionText(cursor.getString(1));
				option.setOptionLabel(cursor.getString(2));
				// Column 0 goes to setOptionImage, matching how saveQuestionOption stored
				// getOptionImage() in questionID.
				options.add(option);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return options;
	}

	/** 更新用户试题记录 */
	public int updateUserQuestion(String tableStr, String uid, String quesId, List<Map<String, String>> valuesMap) {
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		try {
			// Each map supplies one column: its "key" entry names the column and its "value" entry
			// gives the new value, and a later map with the same key overwrites an earlier one.
			// For example, [{key: isUpload, value: 1}] sets isUpload to 1.
			ContentValues cv = new ContentValues();
			for (Map<String, String> map : valuesMap) {
				cv.put(map.get("key"), map.get("value"));
			}
			String whereClause = "userID = ? and questionID = ?";
			String[] whereArgs = new String[] { uid, quesId };
			// Returns the number of rows changed, 0 when no row matches. An empty valuesMap leaves
			// cv empty, which update rejects with an exception, so the call returns -1.
			return database.update(tableStr, cv, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	/** 判断表中是否有用户记录 **/
	public boolean hasUserQuestion(String uid, String quesId, String tableStr) {
		Cursor cursor = null;
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		try {
			String[] selectionArgs = new String[] { uid, quesId };
			cursor = database.query(tableStr, null, "userID = ? and questionID = ?", selectionArgs, null, null, null);
			// moveToFirst is true exactly when at least one row matches; the cursor is still
			// closed in finally after the value is taken.
			boolean flag = cursor.moveToFirst();
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/** 删除用户错题或收藏记录 */
	public int deleteUserQuestion(String tableStr, String uid, String quesId) {
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		try {
			String whereClause = "userID=? and questionID=?";
			String[] whereArgs = new String[] { uid, quesId };
			// Returns the number of rows deleted; a thrown error also yields 0, the same as no
			// matching row.
			return database.delete(tableStr, whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/** 保存版本更新记录 */
	@SuppressLint("SimpleDateFormat")
	public void saveBookUpdate(String uid, String pType, String updateTime) {
		// Keyed on uid and ebookID, which is passed in as pType. Nothing is caught here, so
		// database errors reach the caller.
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("uid", uid);
		cv.put("ebookID", pType);
		// updateTime is stored as given; no format is applied.
		cv.put("time", updateTime);
		String whereClause = "uid = ? and ebookID = ?";
		String[] whereArgs = new String[] { uid, pType };
		int count = database.update("qz_member_book_update", cv, whereClause, whereArgs);
		if (count <= 0) {
			database.insert("qz_member_book_update", null, cv);
		}
	}

	/** 查询版本、章、节的记录 */
	public ExamEbook loadEbookRecord(String uid, String ebookID) {
		// Returns null when the book has no summary row, when its chapters hold no counted
		// questions, or when the read fails before a book is built.
		ExamEbook ebook = null;
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] selectionArgs = new String[] { uid, ebookID };
			cursor = database.query("QZ_MEMBER_EBOOK", null, "uid = ? and ebookID = ?", selectionArgs, null,
					null, null);
			// Each matching row rebuilds the same chapter list from uid and ebookID; with several
			// rows, the last one with questions decides the result.
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("ebookName"));
				String icon = cursor.getString(cursor.getColumnIndex("ebookIcon"));
				// Builds the chapter and section tree from the favourite and wrong-question
				// tables, dropping levels with no counted questions.
				ArrayList<ExamChapter> chapters = getChapterRecords(uid, ebookID);
				int quesCnt = 0;
				for (ExamChapter chap : chapters) {
					quesCnt += chap.getQuesCnt();
				}
				// A total of 0 leaves ebook null and skips the write-back, so the stored quesCnt
				// is not reset to 0.
				if (quesCnt > 0) {
					ebook = new ExamEbook(uid, ebookID, name, icon, quesCnt, chapters);
					// Writes the fresh total back to QZ_MEMBER_EBOOK; the row is found by uid and
					// ebookID, so this updates the same row being read.
					saveEbook(ebook);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return ebook;
	}

	/*** 获取题库下章节的记录 */
	private ArrayList<ExamChapter> getChapterRecords(String uid, String ebookID) {
		ArrayList<ExamChapter> chapters = new ArrayList<ExamChapter>();
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] selectionArgs = new String[] { uid, ebookID };
			// Chapters are listed from QZ_MEMBER_CHAPTER, but their counts are recomputed below
			// rather than read from its quesCnt column.
			cursor = database
					.query("QZ_MEMBER_CHAPTER", null, "uid = ? and ebookID = ?", selectionArgs, 
							null, null, null);
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("chapterID"));
				String name = cursor.getString(cursor.getColumnIndex("chapterName"));
				ArrayList<ExamSection> sections = getSectionRecords(uid, id, ebookID);
				// The chapter total is the sum of its section totals; for example, sections with 2
				// and 3 questions give 5.
				int quesCnt = 0;
				for (ExamSection section : sections) {
					quesCnt += section.getQuesCnt();
				}
				// With no counted sections (none listed, or all empty), the chapter falls back to
				// counting rows tagged with its chapter ID directly; for example, 4 such rows give
				// 4.
				if (quesCnt <= 0) {
					quesCnt = countChapterQuestions(uid, id, ebookID);
				}
				// Chapters still at 0 are left out of the tree.
				if (quesCnt > 0) {
					chapters.add(new ExamChapter(uid, ebookID, id, name, quesCnt, sections));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 出错时不排序，直接返回已读取的记录
			return chapters;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Sorts by chapter ID as a number, so "10" follows "9", which a string sort would reverse.
		// IDs must be decimal integers, because a NumberFormatException here is outside the try
		// and reaches the caller.
		Collections.sort(chapters, new Comparator<ExamChapter>() {
			
			@Override
			public int compare(ExamChapter lhs, ExamChapter rhs) {
				return compareChapters(lhs, rhs);
			}
			
			public int compareChapters(ExamChapter obj1, ExamChapter obj2) {
				int chapterId1 = Integer.parseInt(obj1.getChapterID());
				int chapterId2 = Integer.parseInt(obj2.getChapterID());
				// Explicit comparison gives -1, 1 or 0 for any two int values without an
				// overflowing subtraction.
				if (chapterId1 < chapterId2) {
					return -1;
				} else if (chapterId1 > chapterId2) {
					return 1;
				}
				return 0;
			}
			
		});		
		return chapters;
	}

	/*** 根据章节id获取小节的记录 */
	private ArrayList<ExamSection> getSectionRecords(String uid, String chapterID, String ebookID) {
		ArrayList<ExamSection> sections = new ArrayList<ExamSection>();
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] selectionArgs = new String[] { uid, chapterID, ebookID };
			cursor = database.query("QZ_MEMBER_SECTION", null, "uid = ? and chapterID = ? and ebookID = ?",
					selectionArgs, null, null, null);
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor.getColumnIndex("sectionID"));
				String name = cursor.getString(cursor.getColumnIndex("sectionName"));
				// Each section's count is recomputed from the favourite and wrong-question tables;
				// sections with 0 are dropped.
				int quesCnt = countSectionQuestions(uid, id, ebookID);
				if (quesCnt > 0) {
					sections.add(new ExamSection(id, name, quesCnt, chapterID, uid, ebookID));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// 出错时不排序，直接返回已读取的记录
			return sections;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Numeric sort by section ID, with the same rule and the same NumberFormatException case
		// as the chapter sort.
		Collections.sort(sections, new Comparator<ExamSection>() {
			
			@Override
			public int compare(ExamSection lhs, ExamSection rhs) {
				return compareSections(lhs, rhs);
			}
			
			public int compareSections(ExamSection obj1, ExamSection obj2) {
				int sectionId1 = Integer.parseInt(obj1.getSectionID());
				int sectionId2 = Integer.parseInt(obj2.getSectionID());
				if (sectionId1 < sectionId2) {
					return -1;
				} else if (sectionId1 > sectionId2) {
					return 1;
				}
				return 0;
			}
			
		});
		return sections;
	}

	/*** 获取小节下面的记录 */
	private int countSectionQuestions(String uid, String sectionID, String ebookID) {
		int quesCnt = 0;
		// An empty ID, the literal text "null" or "0" (after trimming) means no section, so 0 is
		// returned without querying.
		if (TextUtils.isEmpty(sectionID) || "null".equals(sectionID.trim()) || "0".equals(sectionID.trim())) {
			return quesCnt;
		}
		Cursor cursor = null;
		Cursor cursor2 = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] selectionArgs = new String[] { uid, sectionID, ebookID };
			// 收藏表
			cursor = database.rawQuery("select count(*) from " + "QZ_MEMBER_FAV_QUES" + " where " + "userID = ? and sectionID = ? and "
							+ "(isRecycle = " + 0 + " or isRecycle is NULL) and " 
							+ "(isDelete = " + 0	+ " or isDelete is NULL) and bookID = ?",
							selectionArgs);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				quesCnt += count;
			}
			// 错题表
			cursor2 = database.rawQuery("select count(*) from " + "QZ_MEMBER_MIS_QUES" + " where " + "userID = ? and sectionID = ? and "
							+ "(isRecycle = " + 0 + " or isRecycle is NULL) and "
							+ "(isDelete = " + 0 + " or isDelete is NULL) and bookID = ?",
							selectionArgs);
			if (cursor2.moveToFirst()) {
				int count = cursor2.getInt(0);
				quesCnt += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor2 != null) {
				cursor2.close();
			}
		}
		// If the second query throws, the favourite count already added is still returned.
		return quesCnt;
	}

	/*** 获取章节下面的记录 */
	private int countChapterQuestions(String uid, String chapterID, String ebookID) {
		int quesCnt = 0;
		// Only empty or "null" IDs are rejected here; unlike the section count, "0" is queried as
		// a real chapter ID.
		if (TextUtils.isEmpty(chapterID) || "null".equals(chapterID.trim())) {
			return quesCnt;
		}
		Cursor cursor = null;
		Cursor cursor2 = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] selectionArgs = new String[] { uid, chapterID, ebookID };
			// 收藏表
			cursor = database.rawQuery("select count(*) from " + "QZ_MEMBER_FAV_QUES" + " where " + "userID = ? and chapterID = ? and "
							+ "(isRecycle = " + 0 + " or isRecycle is NULL) and "
							+ "(isDelete = " + 0 + " or isDelete is NULL) and bookID = ?",
							selectionArgs);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				quesCnt += count;
			}
			// 错题表
			cursor2 = database.rawQuery("select count(*) from " + "QZ_MEMBER_MIS_QUES" + " where " + "userID = ? and chapterID = ? and "
							+ "(isRecycle = " + 0 + " or isRecycle is NULL) and "
							+ "(isDelete = " + 0 + " or isDelete is NULL) and bookID = ?",
							selectionArgs);
			if (cursor2.moveToFirst()) {
				int count = cursor2.getInt(0);
				quesCnt += count;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (cursor2 != null) {
				cursor2.close();
			}
		}
		return quesCnt;
	}

	/** 保存版本 */
	public void saveEbooks(List<ExamEbook> ebooks) throws Exception {
		// Saves in list order; an exception from one book stops the loop, and earlier books stay
		// written.
		for (ExamEbook ebook : ebooks) {
			saveEbook(ebook);
		}
	}

	/**
	 * Writes one book row keyed on uid and ebookID. Exceptions are not caught and pass to the
	 * caller.
	 */
	public void saveEbook(ExamEbook ebook) throws Exception {
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		ContentValues cv = new ContentValues();
		cv.put("uid", ebook.getUid());
		cv.put("ebookID", ebook.getEbookID());
		cv.put("ebookName", ebook.getEbookName());
		// An empty icon is left out, so an update keeps the stored icon instead of clearing it.
		if (!TextUtils.isEmpty(ebook.getEbookIcon())) {
			cv.put("ebookIcon", ebook.getEbookIcon());
		}
		cv.put("quesCnt", ebook.getQuesCnt());
		String whereClause = "uid = ? and ebookID = ?";
		String[] whereArgs = new String[] { ebook.getUid(), ebook.getEbookID() };
		int count = database.update("QZ_MEMBER_EBOOK", cv, whereClause, whereArgs);
		if (count <= 0) {
			database.insert("QZ_MEMBER_EBOOK", null, cv);
		}
	}

	/** 保存章 */
	public void saveChapters(List<ExamChapter> chapters) {
		// Each chapter is saved on its own; saveChapter catches its own errors, so one failure
		// does not stop the rest.
		for (ExamChapter chapter : chapters) {
			saveChapter(chapter);
		}
	}

	public void saveChapter(ExamChapter chapter) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ContentValues cv = new ContentValues();
			cv.put("uid", chapter.getUid());
			cv.put("ebookID", chapter.getEbookID());
			cv.put("chapterID", chapter.getChapterID());
			cv.put("chapterName", chapter.getChapterName());
			cv.put("quesCnt", chapter.getQuesCnt());
			// Keyed on uid, chapterID and ebookID; deleteChapterRecords removes rows by uid and
			// ebookID alone.
			String whereClause = "uid = ? and chapterID = ? and ebookID = ?";
			String[] whereArgs = new String[] { chapter.getUid(), chapter.getChapterID(), chapter.getEbookID() };
			int count = database.update("QZ_MEMBER_CHAPTER", cv, whereClause, whereArgs);
			if (count <= 0) {
				database.insert("QZ_MEMBER_CHAPTER", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 保存节 */
	public void saveSections(List<ExamSection> sections) {
		for (ExamSection section : sections) {
			saveSection(section);
		}
	}

	public void saveSection(ExamSection section) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ContentValues cv = new ContentValues();
			cv.put("uid", section.getUid());
			cv.put("chapterID", section.getChapterID());
			cv.put("sectionID", section.getSectionID());
			cv.put("sectionName", section.getSectionName());
			cv.put("quesCnt", section.getQuesCnt());
			cv.put("ebookID", section.getEbookID());
			// chapterID is not part of the key, so saving a section with a new chapterID rewrites
			// the existing row rather than adding one.
			String whereClause = "uid = ? and sectionID = ? and ebookID = ?";
			String[] whereArgs = new String[] { section.getUid(), section.getSectionID(), section.getEbookID() };
			int count = database.update("QZ_MEMBER_SECTION", cv, whereClause, whereArgs);
			if (count <= 0) {
				database.insert("QZ_MEMBER_SECTION", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 清理回收站 */
	public void clearRecycledQuestions(String uid) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			// One clause removes the user's rows marked recycled (isRecycle 1) from both the
			// favourite and wrong-question tables; rows with isRecycle 0 or NULL stay.
			String whereClause = "userID = ? and isRecycle = ?";
			String[] whereArgs = new String[] { uid, "1" };
			database.delete("QZ_MEMBER_FAV_QUES", whereClause, whereArgs);
			// If the first delete throws, this second one is skipped.
			database.delete("QZ_MEMBER_MIS_QUES", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 查询本地错题记录 */
	public ArrayList<MemberQuesBean> getErrorRecords(String uid) {
		Cursor cursor = null;
		ArrayList<MemberQuesBean> memberQuesList = new ArrayList<MemberQuesBean>();
		try {
			// Filters on uid, the column insertErrorRecord fills. SQLite table names are
			// case-insensitive, so this reads the table insertErrorRecord writes.
			String selection = "uid = ?";
			String[] selectionArgs = { uid };
			cursor = database.query("qz_member_error_record", null, selection, selectionArgs, null, null,
					null);
			while (cursor.moveToNext()) {
				MemberQuesBean memberQues = new MemberQuesBean();
				memberQues.setUserChoice(cursor.getString(cursor.getColumnIndex("user_answer")));
				memberQues.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
				memberQues.setQuestionID(cursor.getString(cursor.getColumnIndex("questionID")));
				memberQues.setEbookID(cursor.getString(cursor.getColumnIndex("ebookID")));
				memberQues.setSectionID(cursor.getString(cursor.getColumnIndex("sectionID")));
				memberQues.setChapterID(cursor.getString(cursor.getColumnIndex("chapterID")));
				// Records from this table are always marked as not recycled.
				memberQues.setRecycle(false);
				memberQuesList.add(memberQues);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return memberQuesList;
	}

	/** 删除错题表记录 */
	public void deleteErrorRecords(String uid) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String whereClause = "uid = ?";
			String[] whereArgs1 = new String[] { uid };
			// Removes every error record of this user.
			database.delete("qz_member_error_record", whereClause, whereArgs1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 插入一条错题记录 */
	@SuppressLint("SimpleDateFormat")
	public void insertErrorRecord(MemberQuesBean memberQuesBean) {
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		try {
			ContentValues cv = new ContentValues();
			// The uid comes from AppPreferences, not from the bean, so records always belong to
			// the current user.
			cv.put("uid", AppPreferences.getInstance().getUid());
			cv.put("questionID", memberQuesBean.getQuestionID());
			cv.put("user_answer", memberQuesBean.getUserAnswer());
			// The timestamp uses the pattern yyyy-MM-dd HH:mm:ss in the device's default time
			// zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String time = dateFormat.format(new Date());
			cv.put("createTime", time);
			cv.put("ebookID", memberQuesBean.getEbookID());
			cv.put("sectionID", memberQuesBean.getSectionID());
			cv.put("chapterID", memberQuesBean.getChapterID());
			// Plain insert: saving the same question twice gives two rows.
			database.insert("QZ_MEMBER_ERROR_RECORD", null, cv);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 获取更新时间 */
	public String getUpdateTime(String chapterId, String sectionId) {
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			// The user comes from PageExtra; chapterId and sectionId must both match exactly.
			String[] selectionArgs = new String[] { chapterId, sectionId, PageExtra.getUserId() };
			cursor = database.query("QZ_MEMBER_UPDATE", null, "chapterID = ? and sectionID = ? and uid = ?",
					selectionArgs, null, null, null);
			if (cursor.moveToFirst()) {
				String time = cursor.getString(cursor.getColumnIndex("time"));
				return time;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Null when no row exists or the query fails, including when a null id is passed, since
		// query binds its args as strings and rejects null.
		return null;
	}

	/** 保存更新时间 */
	public void saveUpdateTime(String chapterId, String sectionId, String time) {
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		try {
			ContentValues cv = new ContentValues();
			// Null ids are left out of the values. Empty ids are stored as they are, so the where
			// clause below matches them.
			if (chapterId != null) {
				cv.put("chapterID", chapterId);
			}
			if (sectionId != null) {
				cv.put("sectionID", sectionId);
			}
			cv.put("uid", PageExtra.getUserId());
			// The timestamp is refreshed on every save.
			cv.put("time", DateUtils.currentDateTime());
			// A null id is bound as NULL here, and chapterID = NULL is never true, so such a call
			// always falls through to insert and adds a new row.
			String whereClause = "chapterID = ? and sectionID = ? and uid = ?";
			String[] whereArgs = new String[] { chapterId, sectionId, PageExtra.getUserId() };
			int count = database.update("QZ_MEMBER_UPDATE", cv, whereClause, whereArgs);
			if (count <= 0) {
				database.insert("QZ_MEMBER_UPDATE", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*** 查询本地更新后，还有多少条未同步到服务器的记录 */
	public int countRecords(String tableName, String uid, String collectTime) {
		int count = 0;
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String whereClause;
			String[] selectionArgs;
			// A non-empty collectTime narrows the count to rows created at exactly that timestamp
			// string.
			if (!TextUtils.isEmpty(collectTime)) {
				// Rows whose isRecycle is NULL never match, because a comparison with NULL is
				// never true. Rows marked deleted (isDelete 1) are not counted.
				whereClause = "userID = ? and createTime = ? and isRecycle != ? and (isDelete = 0 or isDelete is NULL)";
				selectionArgs = new String[] { uid, collectTime, "1" };
			} else {
				whereClause = "userID = ? and isRecycle != ? and (isDelete = 0 or isDelete is NULL)";
				selectionArgs = new String[] { uid, "1" };
			}
			// Only _id is fetched, since the result is just the row count from getCount.
			cursor = database.query(tableName, new String[] { "_id" }, whereClause, selectionArgs, null, null, null);
			count = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/*** 查询最后一条错题创建时间 */
	public String getLatestMisCreateTime(String uid) {
		String creatTime = "";
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] columns = new String[] { "createTime" };
			String whereClause = "userID = ? and isRecycle != ? and (isDelete = 0 or isDelete is NULL)";
			String[] selectionArgs = new String[] { uid, "1" };
			// createTime is ordered as text, which is chronological only while every value shares
			// one fixed-width format.
			cursor = database.query("QZ_MEMBER_MIS_QUES", columns, whereClause, selectionArgs, null, null,
					"createTime desc");
			if (cursor.moveToFirst()) {
				creatTime = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// "" when the user has no matching wrong question or the query fails.
		return creatTime;
	}

	/** 插入一条做题记录 */
	public long insertExerciseRecord(String uid, String ebookId, String chapterId, String sectionId, String paperId,
			String questionId) {
		if (database == null || !database.isOpen()) {
			database = DatabaseManager.getInstance().getDatabase();
		}
		ContentValues contentValue = new ContentValues();
		// Empty or null values are stored as "0", so every column is filled; hasExerciseRecord
		// maps an empty uid to "0" the same way.
		contentValue.put("uid", TextUtils.isEmpty(uid) ? "0" : uid);
		contentValue.put("ebookID", TextUtils.isEmpty(ebookId) ? "0" : ebookId);
		contentValue.put("chapterID", TextUtils.isEmpty(chapterId) ? "0" : chapterId);
		contentValue.put("sectionID", TextUtils.isEmpty(sectionId) ? "0" : sectionId);
		contentValue.put("paperID", TextUtils.isEmpty(paperId) ? "0" : paperId);
		contentValue.put("questionID", TextUtils.isEmpty(questionId) ? "0" : questionId);
		// Returns the new row id, or -1 when the insert fails; nothing here prevents duplicate
		// records.
		long lastId = database.insert("QZ_EXERCISE_RECORD", null, contentValue);
		return lastId;
	}

	/** 判断是否做过题 */
	public boolean hasExerciseRecord(String uid, String ebookId, String chapterId, String sectionId, String paperId,
			String questionId) {
		Cursor cursor = null;
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			StringBuilder sb = new StringBuilder();
			sb.append("uid = ?");
			List<String> selectArgs = new ArrayList<String>();
			// uid is always part of the clause; an empty one is looked up as "0", the value
			// insertExerciseRecord stores.
			if (TextUtils.isEmpty(uid)) {
				selectArgs.add("0");
			} else {
				selectArgs.add(uid);
			}
			// Every other empty argument is dropped from the clause and acts as a wildcard, unlike
			// insertExerciseRecord, which stores it as "0". For uid "u1", ebookId "b2", questionId
			// "q5" and the rest empty, the clause is uid = ? and ebookID = ? and questionID = ?,
			// matching any chapter, section and paper.
			if (!TextUtils.isEmpty(ebookId)) {
				sb.append(" and ebookID = ?");
				selectArgs.add(ebookId);
			}
			if (!TextUtils.isEmpty(chapterId)) {
				sb.append(" and chapterID = ?");
				selectArgs.add(chapterId);
			}
			if (!TextUtils.isEmpty(sectionId)) {
				sb.append(" and sectionID = ?");
				selectArgs.add(sectionId);
			}
			if (!TextUtils.isEmpty(paperId)) {
				sb.append(" and paperID = ?");
				selectArgs.add(paperId);
			}
			if (!TextUtils.isEmpty(questionId)) {
				sb.append(" and questionID = ?");
				selectArgs.add(questionId);
			}
			String[] selectionArgs = new String[selectArgs.size()];
			selectArgs.toArray(selectionArgs);
			cursor = database.query("QZ_EXERCISE_RECORD", null, sb.toString(), selectionArgs, null, null, null);
			// True once any matching record exists.
			boolean flag = cursor.moveToFirst();
			return flag;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/** 删除某个版本下的错题和收藏 */
	public void deleteBookRecords(String uid, String pType, boolean isDelete) {
		// Clears the book summary, its chapters, its sections and then its favourite and
		// wrong-question rows, with pType as the book ID. Each step catches its own errors, so a
		// failed step does not stop the next.
		deleteEbookRecords(uid, pType);
		deleteChapterRecords(uid, pType);
		deleteSectionRecords(uid, pType);
		deleteBookFavMis(uid, pType, isDelete);
	}

	/** 删除题库表中的某个版本 */
	public void deleteEbookRecords(String uid, String pType) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String whereClause = "uid = ? and ebookID = ?";
			String[] whereArgs = new String[] { uid, pType };
			database.delete("QZ_MEMBER_EBOOK", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 删除题库表中的某个版本下的章 */
	public void deleteChapterRecords(String uid, String pType) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String whereClause = "uid = ? and ebookID = ?";
			String[] whereArgs = new String[] { uid, pType };
			database.delete("QZ_MEMBER_CHAPTER", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 删除题库表中的某个版本下的节 */
	public void deleteSectionRecords(String uid, String pType) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String whereClause = "uid = ? and ebookID = ?";
			String[] whereArgs = new String[] { uid, pType };
			database.delete("QZ_MEMBER_SECTION", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 删除错题和收藏记录 */
	public void deleteBookFavMis(String uid, String pType, boolean isDelete) {
		try {
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String whereClause;
			String[] whereArgs;
			// isDelete true removes all of the user's rows for this book; false removes only rows
			// with isUpload 1 and keeps those not yet marked uploaded.
			if (isDelete) {
				whereClause = "userID = ? and bookID = ?";
				whereArgs = new String[] { uid, pType };
			} else {
				whereClause = "userID = ? and bookID = ? and isUpload = ?";
				whereArgs = new String[] { uid, pType, "1" };
			}
			database.delete("QZ_MEMBER_FAV_QUES", whereClause, whereArgs);
			// The same clause and args serve both tables, since they share these column names.
			database.delete("QZ_MEMBER_MIS_QUES", whereClause, whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
