/*
 * Updates a member's favourite and mistake books and the exercise record for one answered question
 * on a background thread. The list passed to execute supplies the questions. The item at position
 * has its favourite state applied, and in deleteMode with auto-collect enabled each question with
 * answer status 4 is saved as a mistake. The collected lists are then written through ExamDao, and
 * in deleteMode an exercise record is inserted from the Bundle's ids when none exists. The result
 * is true only when that exercise record was newly added.
 */
package com.obdera.chinaacc.ebook.exam.net;

import android.os.AsyncTask;
import android.os.Bundle;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.service.MistakeRecordDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuesSyncTask extends AsyncTask<List<MemberQuesBean>, Object, Boolean> {

	private MistakeRecordDao dataService;

	private boolean deleteMode;

	private Bundle params;

	private int position;

	/**
	 * position -1 skips the favourite handling. In deleteMode the Bundle must carry ebookID,
	 * chapterID, sectionID, paperID and questionID.
	 */
	public QuesSyncTask(boolean deleteMode, Bundle extras, int position) {
		super();
		this.deleteMode = deleteMode;
		this.params = extras;
		this.position = position;
	}

	@Override
	protected Boolean doInBackground(List<MemberQuesBean>... params) {
		return processQuestions(params);
	}

	protected Boolean processQuestions(List<MemberQuesBean>... params) {
		Boolean result = false;
		boolean changed = false;
		// A null argument array or null first list returns false and writes nothing.
		if (params != null && params[0] != null) {
			ExamDao dataService = new ExamDao();
			this.dataService = new MistakeRecordDao();
			List<MemberQuesBean> dataList = params[0];
			List<MemberQuesBean> delFavList = new ArrayList<MemberQuesBean>();
			List<MemberQuesBean> addFavList = new ArrayList<MemberQuesBean>();
			List<MemberQuesBean> addMisList = null;
			boolean autoSave = AppPreferences.getInstance().isAutoCollectMistake();
			if (autoSave) {
				// addMisList stays null without auto-collect; it is only used when both autoSave
				// and deleteMode hold.
				addMisList = new ArrayList<MemberQuesBean>();
			}
			String uid = PageExtra.getUserId();
			if (position != -1) {
				MemberQuesBean mQues = dataList.get(position);
				// A question already in favourites is re-added (its deleted mark cleared) if it is
				// flagged fav. Otherwise it is marked deleted.
				if (dataService.hasUserQuestion(uid, mQues.getQuestionID(), "QZ_MEMBER_FAV_QUES")) {
					if (mQues.isFav()) {
						addFavList.add(mQues);
					} else {
						delFavList.add(mQues);
					}
				}
				// A question not yet in favourites is added only when flagged fav; an unflagged
				// one is left alone.
				if (!dataService.hasUserQuestion(uid, mQues.getQuestionID(), "QZ_MEMBER_FAV_QUES")
						&& mQues.isFav()) {
					addFavList.add(mQues);
				}
			}
			if (autoSave && deleteMode) {// 回答错误，自动收藏到错题本
				for (MemberQuesBean mQues : dataList) {
					// Status 4 is saved to the mistake book and, if already in this run's
					// favourite adds or in either book, gets an error record instead.
					if (4 == mQues.getAnswerStatus()) {
						this.dataService.saveMistake(mQues);// 自己的错题本
						if (!addFavList.contains(mQues)
								&& !dataService.hasUserQuestion(uid, mQues.getQuestionID(),
										"QZ_MEMBER_MIS_QUES")
								&& !dataService.hasUserQuestion(uid, mQues.getQuestionID(), "QZ_MEMBER_FAV_QUES")) {
							addMisList.add(mQues);
						} else {
							dataService.insertErrorRecord(mQues);
						}
					}
				}
			}
			try {
				// 从收藏本删除
				for (MemberQuesBean mQues : delFavList) {
					// Removal sets isDelete to 1 on the existing row rather than deleting it.
					List<Map<String, String>> fieldList = new ArrayList<Map<String, String>>();
					Map<String, String> field = new HashMap<String, String>();
					field.put("key", "isDelete");
					field.put("value", "1");
					fieldList.add(field);
					dataService.updateUserQuestion("QZ_MEMBER_FAV_QUES", uid, mQues.getQuestionID(), fieldList);
				}
				// 添加到收藏本
				for (MemberQuesBean mQues : addFavList) {
					dataService.saveQuestionRecord("QZ_MEMBER_FAV_QUES", mQues, false, false);
				}
				if (autoSave && deleteMode) {
					// 添加到错题本
					for (MemberQuesBean mQues : addMisList) {
						dataService.saveQuestionRecord("QZ_MEMBER_MIS_QUES", mQues, false, false);
					}
				}

				if (deleteMode) {
					String ebookId = this.params.getString("ebookID");
					String chapterId = this.params.getString("chapterID");
					String sectionId = this.params.getString("sectionID");
					String paperId = this.params.getString("paperID");
					String questionId = this.params.getString("questionID");
					// changed is true only when no record exists for this exact id combination, so
					// a repeated answer returns false.
					if (!dataService.hasExerciseRecord(uid, ebookId, chapterId, sectionId, paperId, questionId)) {
						changed = true;
					}
					if (changed) {
						dataService.insertExerciseRecord(uid, ebookId, chapterId, sectionId, paperId, questionId);
					}
				}
			} catch (Exception e) {
				// On any exception the value of changed so far is returned, which is true if the
				// failure came from the insert itself.
				return changed;
			}
			result = changed;
		}
		return result;
	}
}
