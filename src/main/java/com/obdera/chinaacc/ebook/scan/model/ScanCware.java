/*
 * Serializable record of one courseware video entry, kept as plain fields with accessors and no
 * logic. rowNum, isMobileClass and pointID have setters but no getters, so among the shown methods
 * only toString reports them.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;

/**
 * ScanCware对象
 * 
 */
public class ScanCware implements Serializable {

	// 图标图片
	private String cwareImg;
	// 主讲老师
	private String teacherList;
	// 视频名称
	private String videoName;
	// 课程名称
	private String cYearName;
	// 行号
	private int rowNum;
	// 课件编号
	private int videoID;
	// 内层cwareID
	private int innerCwareID;
	// 课件时长
	private int videoLen;
	// 是否是手机授课
	private int isMobileClass;
	// 知识点ID
	private int pointID;
	// 视频的地址
	private String videoUrl;
	// 章节名称
	private String cwareHomeName;
	// 是否购买
	private boolean isBuy;
	// 课程播放时间
	private String timeStart;

	/**
	 * Leaves every field at its default: null strings, zero ints and isBuy false.
	 */
	public ScanCware() {
		super();
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public String getCwareImg() {
		return cwareImg;
	}

	public void setCwareImg(String cwareImg) {
		this.cwareImg = cwareImg;
	}

	public String getTeacherList() {
		return teacherList;
	}

	public void setTeacherList(String teacherList) {
		this.teacherList = teacherList;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getCYearName() {
		return cYearName;
	}

	public void setCYearName(String cYearName) {
		this.cYearName = cYearName;
	}

	public int getVideoID() {
		return videoID;
	}

	/**
	 * There is no getter for rowNum; a value set here only shows up in toString.
	 */
	public void setRowNum(int rowNum) {
		this.rowNum = rowNum;
	}

	public void setVideoID(int videoID) {
		this.videoID = videoID;
	}

	public int getInnerCwareID() {
		return innerCwareID;
	}

	public void setInnerCwareID(int innerCwareID) {
		this.innerCwareID = innerCwareID;
	}

	public int getVideoLen() {
		return videoLen;
	}

	public void setVideoLen(int videoLen) {
		this.videoLen = videoLen;
	}

	/**
	 * The setter drops the field's "is" prefix and takes an int flag, not a boolean.
	 */
	public void setMobileClass(int isMobileClass) {
		this.isMobileClass = isMobileClass;
	}

	public void setPointID(int pointID) {
		this.pointID = pointID;
	}

	public String getCwareHomeName() {
		return cwareHomeName;
	}

	public void setCwareHomeName(String cwareHomeName) {
		this.cwareHomeName = cwareHomeName;
	}

	/**
	 * Boolean accessor pair isBuy/setBuy over the field of the same name.
	 */
	public boolean isBuy() {
		return isBuy;
	}

	public void setBuy(boolean isBuy) {
		this.isBuy = isBuy;
	}

	public String getTimeStart() {
		return timeStart;
	}

	public void setTimeStart(String timeStart) {
		this.timeStart = timeStart;
	}

	@Override
	public String toString() {
		// Lists every field, including the setter-only ones, which makes it the readable form for
		// logging.
		return "ScanCware [cwareImg=" + cwareImg + ", teacherList="
				+ teacherList + ", videoName=" + videoName + ", cYearName="
				+ cYearName + ", rowNum=" + rowNum + ", videoID=" + videoID
				+ ", innerCwareID=" + innerCwareID + ", videoLen=" + videoLen
				+ ", isMobileClass=" + isMobileClass + ", pointID=" + pointID
				+ ", videoUrl=" + videoUrl + ", cwareHomeName=" + cwareHomeName
				+ ", isBuy=" + isBuy + ", timeStart=" + timeStart + "]";
	}

}
