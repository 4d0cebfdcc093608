/*
 * Serializable exam-point bean that parsers fill, such as the ones in QuestionAnalysisRequest and
 * PointAnalysisRequest, and that callers read back through a subset of getters. Several fields,
 * among them pointYear, courseId, analysis, option and typeName, have setters only.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;

/**
 * 考点实体
 */
public class ScanPoint implements Serializable {

	// 知识点名字
	private String pointName;
	// 知识点年份
	private int pointYear;
	// 知识点id
	private String pointId;
	// 等级 1 2 3 4 4级别的
	private int pointLevel;
	// courseId
	private int courseId;
	// 知识点描述
	private String describe;
	// 知识点分析
	private String analysis;
	// 考点选项
	private String option;
	// BoardId
	private String boardId;
	// 知识点类型
	private String typeName;
	/**
	 * No rule ties doCount, totalCount and sortNo together in this class; the setters accept any
	 * int, negatives included.
	 */
	private int doCount;
	private int totalCount;
	private int sortNo;
	
	public String getPointName() {
		return pointName;
	}

	public void setPointName(String pointName) {
		this.pointName = pointName;
	}

	public void setPointYear(int pointYear) {
		this.pointYear = pointYear;
	}

	public int getPointLevel() {
		return pointLevel;
	}

	/**
	 * The id is held as a string; QuestionAnalysisRequest stores String.valueOf of the parsed int,
	 * so an absent pointid arrives as "0".
	 */
	public void setPointId(String pointId) {
		this.pointId = pointId;
	}

	public void setPointLevel(int pointLevel) {
		this.pointLevel = pointLevel;
	}

	public String getPointId() {
		return pointId;
	}

	/**
	 * PointAnalysisRequest writes pointDescribe here, and QuestionAnalysisRequest writes each
	 * related point's analysis text here rather than into the analysis field.
	 */
	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public void setCourseId(int courseId) {
		this.courseId = courseId;
	}

	public String getDescribe() {
		return describe;
	}

	/**
	 * Kept apart from describe; neither shown parser calls this setter.
	 */
	public void setAnalysis(String analysis) {
		this.analysis = analysis;
	}

	public void setOption(String option) {
		this.option = option;
	}

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public int getDoCount() {
		return doCount;
	}

	public void setDoCount(int doCount) {
		this.doCount = doCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getSortNo() {
		return sortNo;
	}

	public void setSortNo(int sortNo) {
		this.sortNo = sortNo;
	}

	// Further fields of the point entries, written by ScanResultRequest and ScanCourseRequest.
	private String createTime;
	private String chapterID;
	private String courseName;

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setChapterID(String chapterID) {
		this.chapterID = chapterID;
	}

	public void setCourseName(String courseName) {
		this.courseName = courseName;
	}
}
