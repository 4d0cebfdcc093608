/*
 * Serializable question bean that QuestionAnalysisRequest fills in place with the analysis, the
 * answer, the counts, the accuracy, the parent content and the related points. That same instance
 * then travels back to the caller as the callback message's obj. Several fields, such as sequence,
 * type, rank and score, can be set but not read.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;
import java.util.List;

/**
 * 问题对象
 */
public class ScanQuestion implements Serializable {

	// 试题分类，表示题型，根据选项决定其意义(单选／多选／填空等)
	private String name;
	// 排序
	private int sequence;
	// 题目类型 1单选 2多选 3材料题 4判断题
	private String type;
	// 难度
	private int rank;
	// 难度 1,2,3~5对应室内
	private int difficulty;
	// 该试题的选项部分
	private String option;
	// 分数
	private float score;
	// 该选项的答案
	private String answer;
	// 解析
	private String analysis;
	// 易错项
	private String fallibilityOption;
	// 答题总次数
	private int doCount;
	/**
	 * Kept as the raw string of the response's Accuracy value; no numeric parsing is done here.
	 */
	private String accuracy;
	// 答对次数
	private int correctCount;
	// 父题内容
	private String parentContent;
	// 知识点集合
	private List<ScanPoint> points;

	public ScanQuestion() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	/**
	 * QuestionAnalysisRequest sends this value as the questionid parameter and also hashes it into
	 * pkey.
	 */
	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

	/**
	 * The score is a float here, while ScanExercise holds an int score.
	 */
	public void setScore(float score) {
		this.score = score;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getAnalysis() {
		return analysis;
	}

	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}

	public String getFallibilityOption() {
		return fallibilityOption;
	}

	public void setFallibilityOption(String fallibilityOption) {
		this.fallibilityOption = fallibilityOption;
	}

	public int getDoCount() {
		return doCount;
	}

	public void setDoCount(int doCount) {
		this.doCount = doCount;
	}

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	/**
	 * QuestionAnalysisRequest never sets this, so it stays 0 unless something else sets it.
	 */
	public int getCorrectCount() {
		return correctCount;
	}

	public void setCorrectCount(int correctCount) {
		this.correctCount = correctCount;
	}

	public String getParentContent() {
		return parentContent;
	}

	/**
	 * QuestionAnalysisRequest stores an empty string, not null, when the response has no
	 * parentQuestion object.
	 */
	public void setParentContent(String parentContent) {
		this.parentContent = parentContent;
	}

	public List<ScanPoint> getPoints() {
		return points;
	}

	/**
	 * Replaces any earlier list rather than appending to it.
	 */
	public void setPoints(List<ScanPoint> points) {
		this.points = points;
	}

	// Further fields of the scan result's questionList entries, written by ScanResultRequest.
	private int quesTypeID;
	private String createTime;
	private int quesViewType;
	private int status;

	public void setQuesTypeID(int quesTypeID) {
		this.quesTypeID = quesTypeID;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setQuesViewType(int quesViewType) {
		this.quesViewType = quesViewType;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
