/*
 * Leaf of the book tree: a section with its name and question count, plus the chapterID, uid and
 * ebookID that tie it back to its chapter and book. Values are set only through the six-argument
 * constructor; there are no setters.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;

public class ExamSection implements Serializable{
	private String sectionID;
	private String sectionName;
	private int quesCnt;
	private String chapterID;
	private String uid;
	private String ebookID;

	/**
	 * Leaves every string null and quesCnt at 0.
	 */
	public ExamSection() {

	}

	public ExamSection(String sectionID, String sectionName, int quesCnt,
			String chapterID, String uid, String ebookID) {
		super();
		this.sectionID = sectionID;
		this.sectionName = sectionName;
		this.quesCnt = quesCnt;
		this.chapterID = chapterID;
		this.uid = uid;
		this.ebookID = ebookID;
	}
	/**
	 * @return sectionID
	 */
	public String getSectionID() {
		return sectionID;
	}
	/**
	 * @return sectionName
	 */
	public String getSectionName() {
		return sectionName;
	}
	/**
	 * @return quesCnt
	 */
	public int getQuesCnt() {
		return quesCnt;
	}
	/**
	 * @return chapterID
	 */
	public String getChapterID() {
		return chapterID;
	}
	/**
	 * @return uid
	 */
	public String getUid() {
		return uid;
	}
	/**
	 * @return ebookID
	 */
	public String getEbookID() {
		return ebookID;
	}
	/**
	 * Wraps each string value in single quotes, so a null prints as 'null'.
	 */
	@Override
	public String toString() {
		return "ExamSection{" +
				"chapterID='" + chapterID + '\'' +
				", sectionID='" + sectionID + '\'' +
				", sectionName='" + sectionName + '\'' +
				", quesCnt=" + quesCnt +
				", uid='" + uid + '\'' +
				", ebookID='" + ebookID + '\'' +
				'}';
	}
}
