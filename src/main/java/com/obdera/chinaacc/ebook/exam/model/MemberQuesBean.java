/*
 * Extends QuestionInfo with the chapter and section names and five flags shown for a question in
 * the member centre. The main constructor copies a QuestionInfo field by field through its getters
 * and then adds these values. getUserChoice and setUserChoice read and write the inherited
 * userAnswer.
 */
package com.obdera.chinaacc.ebook.exam.model;

import com.obdera.frame.util.StringUtil;

/**
 * 会员中心用到的题实体类
 */
public class MemberQuesBean extends QuestionInfo {
	protected String chapterName;
	protected String sectionName;
	protected boolean isRecycle;
	protected boolean isFav;
	protected boolean isMis;
	protected boolean isUpload;
	protected boolean isDelete;

	public MemberQuesBean(QuestionInfo qb, String chapterName,
			String sectionName, boolean isRecycle, boolean isFav,
			boolean isMis, boolean isUpload, boolean isDelete) {
		// Only the twenty constructor values are copied; options, userAnswer, status, pageIndex,
		// the chapter and section indexes, subQuesCount, parentQues and knowledgePoint of qb are
		// not carried over. Difficulty comes through qb.getDifficulty, so an empty value arrives
		// as "0".
		super(qb.getEbookID(), qb.getChapterID(), qb.getSectionID(),
				qb.getQuestionText(), qb.getQuestionID(),
				qb.getQuestionSource(), qb.getQuesTypeID(),
				qb.getQuesViewType(), qb.getUid(), qb.getCreateTime(),
				qb.getChapterTitle(), qb.getCorrectAnswer(),
				qb.getReferenceAnswer(), qb.getQuesAnalysis(), qb.getScore(),
				qb.getDifficulty(), qb.getQuesOrder(), qb.getQuesTag(),
				qb.getQuesRemark(), qb.getQuesTip());
		this.chapterName = chapterName;
		this.sectionName = sectionName;
		this.isRecycle = isRecycle;
		this.isFav = isFav;
		this.isMis = isMis;
		this.isUpload = isUpload;
		this.isDelete = isDelete;
		// parentName is copied only when qb has a non-empty one; otherwise it stays null.
		if (StringUtil.isNotEmpty(qb.getParentName()))
			super.setParentName(qb.getParentName());
	}

	public MemberQuesBean() {

	}

	public String getChapterName() {
		return chapterName;
	}

	public String getSectionName() {
		return sectionName;
	}

	public boolean isRecycle() {
		return isRecycle;
	}

	public void setRecycle(boolean isRecycle) {
		this.isRecycle = isRecycle;
	}

	public boolean isFav() {
		return isFav;
	}

	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}

	public boolean isMis() {
		return isMis;
	}

	public boolean isUpload() {
		return isUpload;
	}

	public boolean isDelete() {
		return isDelete;
	}

	/** 用户选择的答案 */
	public String getUserChoice() {
		// Same value as getUserAnswer, so getAnswerStatus compares whatever was set through
		// setUserChoice.
		return userAnswer;
	}

	/** 用户提交的答案 */
	public void setUserChoice(String userChoice) {
		this.userAnswer = userChoice;
	}

	@Override
	public String toString() {
		return "MemberQuesBean [questionID=" + questionID + ", chapterName="
				+ chapterName + ", sectionName=" + sectionName
				+ ", isRecycle=" + isRecycle + ", isFav=" + isFav + ", isMis="
				+ isMis + ", isUpload=" + isUpload + ", isDelete=" + isDelete
				+ ", userAnswer=" + userAnswer + ", ebookid=" + ebookID
				+ ", chapterid=" + chapterID + ", sectionID=" + sectionID
				+ ", quesTypeID=" + quesTypeID + ", quesViewType="
				+ quesViewType + ", uid=" + uid + ", createTime=" + createTime
				+ "]";
	}
}
