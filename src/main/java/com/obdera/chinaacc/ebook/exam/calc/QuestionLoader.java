/*
 * Reads one user's favourite and mistake questions from the local database and turns them into
 * MemberQuesBean lists. Each public loader asks ExamDao for two cursors over one scope, favourites
 * first and mistakes second, and hands both to mergeCursorQuestions. That method reads each cursor
 * through readQuestions. For every row, readQuestions looks up the user's favourite or mistake
 * record, the question type's status and the options. The merge can keep only the latest mistake
 * batch, drops mistake entries that a favourite names as its parent, and puts mistakes before
 * favourites. Both cursors are closed before the list is returned.
 */
package com.obdera.chinaacc.ebook.exam.calc;

import android.database.Cursor;
import android.text.TextUtils;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.data.QuestionTypeDao;
import com.obdera.chinaacc.ebook.exam.model.ExamCourseInfo;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.model.QuestionInfo;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 数据库答案读写器
 */
public class QuestionLoader {
	// 获取试卷列表的试题
	public static List<MemberQuesBean> loadQuestions(String paperID, String uid) {
		// The result is null when reading either cursor throws, because mergeCursorQuestions
		// swallows the exception and returns its still-null list; callers have to allow for null.
		ExamDao dao = new ExamDao();
		Cursor cursorFav = dao.getPaperQuestions(paperID, uid, true);// 收藏
		Cursor cursorMis = dao.getPaperQuestions(paperID, uid, false);// 错题
		return mergeCursorQuestions(dao, cursorFav, cursorMis, false);
	}

	// 根据章节获取试题
	public static List<MemberQuesBean> loadQuestionsByChapter(String uid,
			String ebookID, String chapterID) {
		ExamDao dao = new ExamDao();
		Cursor cursorFav = dao.getSectionQuestions(chapterID, uid, true);// 收藏
		Cursor cursorMis = dao.getSectionQuestions(chapterID, uid, false);// 错题
		return mergeCursorQuestions(dao, cursorFav, cursorMis, false);
	}

	// 根据试卷获取试题
	public static List<MemberQuesBean> loadQuestionsByExam(String uid,
			String ebookID, String sectionID) {
		ExamDao dao = new ExamDao();
		Cursor cursorFav = dao.getChapterQuestions(sectionID, uid, true);// 收藏
		Cursor cursorMis = dao.getChapterQuestions(sectionID, uid, false);// 错题
		return mergeCursorQuestions(dao, cursorFav, cursorMis, false);
	}

	// 根据全部获取试题
	public static List<MemberQuesBean> loadQuestionsByCourse(String uid,
			boolean isSubmit) {
		ExamDao dao = new ExamDao();
		Cursor cursorFav = dao.getUserQuestions(uid, true);// 收藏
		Cursor cursorMis = dao.getUserQuestions(uid, false);// 错题
		// Only this loader passes isSubmit through, so only the whole-user load can be narrowed to
		// the newest mistake batch.
		return mergeCursorQuestions(dao, cursorFav, cursorMis, isSubmit);
	}

    //电子书的所有问题
    public static List<MemberQuesBean> loadQuestionsByParent(String uid, String ebookID) {
        ExamDao dao = new ExamDao();
        Cursor cursorFav = dao.getEbookQuestions(ebookID, uid, true);// 收藏
        Cursor cursorMis = dao.getEbookQuestions(ebookID, uid, false);// 错题
        return mergeCursorQuestions(dao, cursorFav, cursorMis, false);
    }

	/**
	 * 根据问题ID集合获取问题
	 * 
	 * @param ids
	 *            问题id集合
	 * @param uid
	 *            用户Id
	 * @return List<MemberQuesBean>
	 */

	public static List<MemberQuesBean> loadQuestionsByIds(List<String> ids,
			String uid) {
		ExamDao dao = new ExamDao();
		List<MemberQuesBean> quesBeans = new ArrayList<MemberQuesBean>();

		// 是否包含有父问题
		boolean hasParentQues = false;
		// 无父问题的问题ids
		List<String> childIds = new ArrayList<String>();

		// 筛选出无子问题的问题ids
		for (String questionID : ids) {
			// A question that has child rows in qz_question is replaced by its child IDs, so a
			// composite question is loaded as its sub-questions. Example: ids [A, B] where A has
			// children A1 and A2 gives targetIds [A1, A2, B].
			if (dao.hasChildRecords("qz_question", questionID)) {
				// 有子问题
				List<String> subIds = dao.getChildQuestionIds(questionID);
				for (String subId : subIds) {
					childIds.add(subId);
				}
				hasParentQues = true;
			} else {
				// 无子问题
				childIds.add(questionID);
			}
		}

		// 最终真正要获取问题的问题ids
		List<String> targetIds = hasParentQues ? childIds : ids;
		// Each ID gets its own pair of cursors and its own merge, so de-duplication in
		// readQuestions only works within one ID's rows, not across the whole list. An ID whose
		// merge returned null adds nothing.
		for (String questionID : targetIds) {
			Cursor cursorFav = dao.getQuestionById(questionID, uid, true);// 收藏
			Cursor cursorMis = dao.getQuestionById(questionID, uid, false);// 错题
			List<MemberQuesBean> quesBeanList = mergeCursorQuestions(dao,
					cursorFav, cursorMis, false);
			if (quesBeanList != null) {
				quesBeans.addAll(quesBeanList);
			}
		}

		return quesBeans;
	}

	// ==========================================================================================================
	/** 合并错题与收藏 */
	private static List<MemberQuesBean> mergeCursorQuestions(ExamDao dao,
			Cursor cursorfav, Cursor cursormis, boolean isSubmit) {
		// Stays null if any step below throws, so the caller gets null rather than a partial list.
		List<MemberQuesBean> quesBeans = null;
		try {
			// The two cursors are read independently, so a question that is both a mistake and a
			// favourite can appear in each list.
			List<MemberQuesBean> misQuestions = readQuestions(dao, cursormis,
					false);// 错题
			List<MemberQuesBean> favQuestions = readQuestions(dao, cursorfav,
					true);// 收藏

			// 查询本地最新时间
			if (isSubmit) {
				// Keeps only beans whose createTime equals the newest mistake createTime stored
				// for the user ID from PageExtra. That createTime is the member record's time when
				// buildFromCursor found one.
				String createTime = dao.getLatestMisCreateTime(PageExtra
						.getUserId());
				removeUnmatched(misQuestions, createTime);
				removeUnmatched(favQuestions, createTime);
			}

			// 抽取父问题
			extractChildQuestions(misQuestions, favQuestions);

			// 合并错题与收藏
			quesBeans = concatQuestions(misQuestions, favQuestions);

			// 处理逻辑
			finalizeList(quesBeans);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both cursors are closed here even when reading fails, so the loaders hand ownership
			// of the cursors to this method.
			if (cursorfav != null) {
				cursorfav.close();
			}
			if (cursormis != null) {
				cursormis.close();
			}
		}
		return quesBeans;
	}

	/**
	 * Removal goes through the iterator so items can be dropped while walking the list. An item
	 * whose createTime is null never equals createTime and is removed.
	 */
	private static void removeUnmatched(List<MemberQuesBean> itemList,
			String createTime) {
		if (null != itemList) {
			for (Iterator<MemberQuesBean> iterator = itemList.iterator(); iterator
					.hasNext();) {
				MemberQuesBean item = iterator.next();
				if (!createTime.equals(item.getCreateTime())) {
					iterator.remove();
				}
			}
		}
	}

	private static void finalizeList(List<MemberQuesBean> quesInfoList) {
	}

	/**
	 * 合并问题列表
	 * 
	 * @param misList
	 *            错问列表
	 * @param favList
	 *            收藏列表
	 * @return 合并后的问题列表
	 */
	private static List<MemberQuesBean> concatQuestions(
			List<MemberQuesBean> misList, List<MemberQuesBean> favList) {
		// 合并前判空
		List<MemberQuesBean> quesInfoList = new ArrayList<MemberQuesBean>();
		// Null or empty inputs are skipped, so the result is never null and always lists mistakes
		// ahead of favourites.
		if (misList != null && misList.size() > 0) {
			quesInfoList.addAll(misList);
		}
		if (favList != null && favList.size() > 0) {
			quesInfoList.addAll(favList);
		}
		return quesInfoList;
	}

	/**
	 * 从quesList中移除被calcList中的问题作为父问题引用的项
	 * 
	 * @param quesList
	 *            被筛选的问题列表
	 * @param calcList
	 *            用于提取父问题Id的问题列表
	 */
	private static void extractChildQuestions(List<MemberQuesBean> quesList,
			List<MemberQuesBean> calcList) {
		// A questionSource of "0" marks a question without a parent; any other value is taken as a
		// parent ID.
		List<String> parents = new ArrayList<String>();
		for (MemberQuesBean quesBean : calcList) {
			if (!"0".equals(quesBean.getQuestionSource())) {
				// 父问题的Id
				parents.add(quesBean.getQuestionSource());
			}
		}
		List<MemberQuesBean> childQuestions = new ArrayList<MemberQuesBean>();

		// Example: if a favourite has questionSource P and the mistake list holds P and Q, then P
		// is removed and Q stays.
		for (Iterator<MemberQuesBean> iterator = quesList.iterator(); iterator
				.hasNext();) {
			MemberQuesBean quesBean = iterator.next();
			if (parents.contains(quesBean.getQuestionID())) {
				childQuestions.add(quesBean);
				iterator.remove();
			}
		}
	}

	/**
	 * 读取数据库问题
	 * 
	 * @param dao
	 *            数据库操作对象
	 * @param c
	 *            数据集游标
	 * @param isFav
	 *            是否是收藏题
	 * @return List<MemberQuesBean>
	 */
	private static List<MemberQuesBean> readQuestions(ExamDao dao, Cursor c,
			boolean isFav) {

		// 需要过滤重复的子问题
		Map<String, MemberQuesBean> quesInfoMap = new HashMap<String, MemberQuesBean>();
		List<MemberQuesBean> quesInfoList = new ArrayList<MemberQuesBean>();

		// 问题类型对象
		QuestionTypeDao q = new QuestionTypeDao();

		// Column indexes are resolved once before the loop and reused for every row.
		int ebookIdCol = c.getColumnIndex("ebookid");
		int chapterIdCol = c.getColumnIndex("chapterid");
		int sectionIdCol = c.getColumnIndex("sectionID");
		int paperIdCol = c.getColumnIndex("paperid");
		int questionIdCol = c.getColumnIndex("questionID");
		int parentIDCol = c.getColumnIndex("parentID");
		int quesTypeIDCol = c.getColumnIndex("quesTypeID");
		int quesViewTypeCol = c.getColumnIndex("quesViewType");
		int uidCol = c.getColumnIndex("uid");
		int createTimeCol = c.getColumnIndex("createTime");
		int contentCol = c.getColumnIndex("content");
		int answerCol = c.getColumnIndex("answer");
		int analysisCol = c.getColumnIndex("analysis");
		int limitMinuteCol = c.getColumnIndex("limitMinute");
		int scoreCol = c.getColumnIndex("score");
		int sequenceCol = c.getColumnIndex("sequence");
		int modifyStatusCol = c.getColumnIndex("modifyStatus");
		int creatorCol = c.getColumnIndex("creator");
		int splitScoreCol = c.getColumnIndex("splitScore");
		int lectureCol = c.getColumnIndex("lecture");
		// Reads forward from the cursor's current position, so a fresh cursor positioned before
		// its first row yields every row. The cursor is not closed here; that is the caller's job.
		while (c.moveToNext()) {
			// 以下为题库习题部分熟悉
			String ebookID = c.getString(ebookIdCol);
			String chapterID = c.getString(chapterIdCol);
			String sectionID = c.getString(sectionIdCol);
			String paperID = c.getString(paperIdCol);
			String quesId = c.getString(questionIdCol);
			String parentID = c.getString(parentIDCol);
			int quesTypeID = c.getInt(quesTypeIDCol);
			int quesViewType = c.getInt(quesViewTypeCol);
			String quesUid = c.getString(uidCol);
			String createTime = c.getString(createTimeCol);
			String content = c.getString(contentCol);
			String answer = c.getString(answerCol);
			String analysis = c.getString(analysisCol);
			String limitMinute = c.getString(limitMinuteCol);
			// score is stored as text and parsed with Float.valueOf. A null or non-numeric value
			// throws and aborts the whole read, which makes mergeCursorQuestions return null.
			float score = Float.valueOf(c.getString(scoreCol));
			String sequence = c.getString(sequenceCol);
			String modifyStatus = c.getString(modifyStatusCol);
			String creator = c.getString(creatorCol);
			String splitScore = c.getString(splitScoreCol);
			String lecture = c.getString(lectureCol);

			// 问题封装对象
			QuestionInfo quesInfo = new QuestionInfo(ebookID, chapterID,
					sectionID, paperID, quesId, parentID, quesTypeID,
					quesViewType, quesUid, createTime, content, answer,
					analysis, limitMinute, score, sequence, modifyStatus,
					creator, splitScore, lecture);

			// 封装用户问题类用于显示
			MemberQuesBean memberQuesBean = resolveQuestion(dao, quesInfo);

			// 设置父问题信息
			if (isFav) {
				// Only favourite rows get their parent attached. setParentInfo reads the parent
				// with isFav false, so this recursion stops after one level.
				setParentInfo(dao, memberQuesBean, parentID, quesUid);
			}

			// 设置状态
			fillAnswerStatus(q, memberQuesBean);

			// 设置选项
			memberQuesBean.setOptions(dao.getQuestionOptions(memberQuesBean.getQuestionID()));

			// 合并逻辑
			if (quesInfoList.contains(memberQuesBean)) {
				// Whether a bean counts as a duplicate depends on MemberQuesBean's equality, while
				// the first bean is found again by question ID in quesInfoMap. A later duplicate
				// only contributes its difficulty, and only when the kept bean still has "0".
				// Example: rows for Q with difficulty "0" and then "3" leave one Q with difficulty
				// "3".
				MemberQuesBean exQuesInfo = quesInfoMap.get(memberQuesBean.getQuestionID());
				if ("0".equals(exQuesInfo.getDifficulty())
						&& !"0".equals(memberQuesBean.getDifficulty())) {
					exQuesInfo.setDifficulty(memberQuesBean.getDifficulty());
				}
			} else {
				quesInfoList.add(memberQuesBean);
				quesInfoMap.put(memberQuesBean.getQuestionID(), memberQuesBean);
			}
		}
		quesInfoMap.clear();
		return quesInfoList;
	}

	/**
	 * 设置父问题信息
	 * 
	 * @param dao
	 *            数据库操作对象
	 * @param quesInfo
	 *            问题对象
	 * @param parentID
	 *            父id
	 * @param quesUid
	 *            用户ID
	 */
	private static void setParentInfo(ExamDao dao, MemberQuesBean quesInfo,
			String parentID, String quesUid) {
		
		// The parent is fetched for the same user through the mistake-style query. If nothing
		// comes back, the question keeps no parent and only a debug line is logged; if several
		// rows come back, the first is used.
		Cursor parentCursor = dao.getQuestionById(parentID, quesUid, false);
		List<MemberQuesBean> parentQuestions = readQuestions(dao, parentCursor,
				false);
		if (parentQuestions == null || parentQuestions.size() == 0) {
			Logger.debug("setParentInfo", "quesId = " + quesInfo.getQuestionID()
					+ " , parentID is null");
		} else {
			quesInfo.setParentQues(parentQuestions.get(0));
		}
		// readQuestions does not close its cursor, so it is closed here.
		parentCursor.close();
	}

	/** 填充answer中的难度 ,和根据type读取出来知识点 */
	private static void fillAnswerStatus(QuestionTypeDao q, QuestionInfo quesInfo) {
		// Both IDs are turned into strings for the type lookup. The type's startDate is kept as
		// the knowledge point and its category as the numeric status. An empty or literal "null"
		// category sets difficulty "0" instead, which readQuestions treats as unset when merging
		// duplicates.
		ExamCourseInfo cu = q.findQuestionType(quesInfo.getQuesTypeID() + "", quesInfo.getQuesViewType() + "");
		// 保存根据题型读取出来的知识点
		quesInfo.knowledgePoint = cu.getStartDate();
		if (!StringUtil.isEmpty(cu.getCategory()) && !"null".equals(cu.getCategory())) {
			quesInfo.setStatus(Integer.valueOf(cu.getCategory()));
		} else {
			quesInfo.setDifficulty("0");
		}
	}

	/**
	 * 处理问题
	 * 
	 * @param dao
	 *            数据库操作对象
	 * @param quesInfo
	 *            问题对象用于计算
	 * @return 问题对象 MemberQuesBean
	 */
	private static MemberQuesBean resolveQuestion(ExamDao dao,
			QuestionInfo quesInfo) {
		// 查询为收藏还是错题
		Cursor cursorFav = dao.queryUserQuestions(quesInfo.getUid(),
				quesInfo.getQuestionID(), "QZ_MEMBER_FAV_QUES");
		// A favourite record wins over a mistake record, so the bean is flagged as favourite or as
		// mistake, never both. With neither record, or if building throws, the bean has empty
		// names and every flag false. The finally block closes both cursors even after an early
		// return.
		Cursor cursorMis = dao.queryUserQuestions(quesInfo.getUid(),
				quesInfo.getQuestionID(), "QZ_MEMBER_MIS_QUES");
		try {
			if (null != cursorFav && cursorFav.moveToFirst()) {
				return buildFromCursor(quesInfo, cursorFav, true, false);
			} else if (null != cursorMis && cursorMis.moveToFirst()) {
				return buildFromCursor(quesInfo, cursorMis, false, true);
			}
			return new MemberQuesBean(quesInfo, "", "", false, false, false, false, false); 
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursorMis) {
				cursorMis.close();
			}
			if (null != cursorFav) {
				cursorFav.close();
			}
		}
		return new MemberQuesBean(quesInfo, "", "", false, false, false, false, false); 
	}

	private static MemberQuesBean buildFromCursor(QuestionInfo quesInfo,
			Cursor cursor, boolean isFav, boolean isMisrecord) {
		// Reads the member record at the cursor's current row, so the caller must already have
		// moved the cursor onto a row.
		String chapterName = cursor.getString(cursor
				.getColumnIndex("chapterName"));
		String sectionName = cursor.getString(cursor
				.getColumnIndex("sectionName"));
		boolean isRecycle = cursor.getInt(cursor.getColumnIndex("isRecycle")) == 1;
		boolean isUpload = cursor.getInt(cursor.getColumnIndex("isUpload")) == 1;
		String createTime = cursor.getString(cursor
				.getColumnIndex("createTime"));
		String userAnswer = cursor.getString(cursor
				.getColumnIndex("user_answer"));
		// An empty record time leaves the question's own createTime in place; otherwise the
		// record's time replaces it, and that is the value removeUnmatched compares.
		if (!TextUtils.isEmpty(createTime)) {
			quesInfo.setCreateTime(createTime);
		}
		boolean isDeleted = false;
		try {
			// isDelete is read inside its own try, so a cursor without that column leaves
			// isDeleted false instead of failing the whole bean.
			int isDelete = cursor.getInt(cursor.getColumnIndex("isDelete"));
			isDeleted = isDelete == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		MemberQuesBean bean = new MemberQuesBean(quesInfo, chapterName, sectionName,
				isRecycle, isFav, isMisrecord, isUpload, isDeleted);
		// The stored user_answer is the bean's user answer.
		bean.setUserChoice(userAnswer);
		return bean;
	}

}
