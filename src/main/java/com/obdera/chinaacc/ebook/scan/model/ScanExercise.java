/*
 * Serializable bean for one exercise record. Apart from explanation, every field has a setter but
 * no getter, so the shown code can read back only the explanation; the setters store values as
 * given without checks.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;

/**
 * ScanExercise对象
 */
public class ScanExercise implements Serializable {

	// 显示顺序
	private int sortOrder;
	// 该题目默认的分数
	private int score;
	// 题目的题干
	private String stem;
	// 难度
	private int difficulty;
	// 解题思路
	private String solution;
	// 题目类型 1单选 2多选 3材料题 4判断题
	private int typeId;
	// 选项
	private String optionsText;
	/**
	 * No meaning for status is shown here; any int is accepted.
	 */
	private int status;
	// 是否有图片
	private boolean hasImage;
	// 知识点
	private int lessonId;
	// 母题音频
	private String audio;
	// 备注
	private String remark;
	// 题目的标签
	private String tag;
	// 个数的现实
	private int count;
	// 题目的级别
	private int level;

	// 解释
	private String explanation;
	// 题目备注
	private String note;

	/**
	 * Leaves all fields at defaults: null strings, zero ints and false flags.
	 */
	public ScanExercise() {
		super();
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * The score is an int here, while ScanQuestion keeps its score as a float.
	 */
	public void setScore(int score) {
		this.score = score;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}

	/**
	 * Values follow the 1–4 list on the field comment; the setter does not check the range, so any
	 * other int is stored as is.
	 */
	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public void setOptionsText(String optionsText) {
		this.optionsText = optionsText;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	public void setLessonId(int lessonId) {
		this.lessonId = lessonId;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * The only getter in the class.
	 */
	public String getExplanation() {
		return explanation;
	}

	public void setExplanation(String explanation) {
		this.explanation = explanation;
	}

	public void setNote(String note) {
		this.note = note;
	}

	// Further fields of the scan result's paperList entries, written by ScanResultRequest.
	private int paperType;
	private int boardID;
	private String createTime;
	private int paperID;
	private String paperParam;
	private String contestEndTime;
	private int contestTimes;
	private boolean isContest;
	private int creator;
	private String contestTimeLimit;
	private String description;
	private String explainURL;
	private int paperViewCatID;
	private int openStatus;
	private String contestStartTime;

	public void setPaperType(int paperType) {
		this.paperType = paperType;
	}

	public void setBoardID(int boardID) {
		this.boardID = boardID;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setPaperID(int paperID) {
		this.paperID = paperID;
	}

	public void setPaperParam(String paperParam) {
		this.paperParam = paperParam;
	}

	public void setContestEndTime(String contestEndTime) {
		this.contestEndTime = contestEndTime;
	}

	public void setContestTimes(int contestTimes) {
		this.contestTimes = contestTimes;
	}

	/**
	 * Unlike ScanCware.setMobileClass, this setter keeps the "is" prefix of its field.
	 */
	public void setIsContest(boolean isContest) {
		this.isContest = isContest;
	}

	public void setCreator(int creator) {
		this.creator = creator;
	}

	public void setContestTimeLimit(String contestTimeLimit) {
		this.contestTimeLimit = contestTimeLimit;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setExplainURL(String explainURL) {
		this.explainURL = explainURL;
	}

	public void setPaperViewCatID(int paperViewCatID) {
		this.paperViewCatID = paperViewCatID;
	}

	public void setOpenStatus(int openStatus) {
		this.openStatus = openStatus;
	}

	public void setContestStartTime(String contestStartTime) {
		this.contestStartTime = contestStartTime;
	}
}
