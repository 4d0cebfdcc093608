/*
 * Base of the question model: the book, chapter and section IDs a question belongs to, its text,
 * source, type and view codes, creator uid, creation time and a status number. Identity rests on
 * questionID alone: equals and hashCode both use only that field, so two objects of the same class
 * with the same ID count as one question in sets and maps.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;

public class QuestionBase implements Serializable {
	/**
	 * Neither constructor sets it, so it stays 0 until setStatus is called.
	 */
	protected int status;

	protected String ebookID; // 图书ID
	protected String chapterID; // 章节ID
	protected String sectionID;// 小节ID

	protected String questionText;// 问题描述
	protected String questionID;// 问题唯一标识ID
	protected String questionSource; // 问题来源
	protected int quesTypeID; // 试题类型ID
	protected int quesViewType;// 视图类型
	protected String uid;
	protected String createTime;// 创建时间

	public QuestionBase() {
	}

	/**
	 * Stores all ten arguments as given and leaves status out.
	 */
	public QuestionBase(String ebookID, String chapterID, String sectionID,
			String questionText, String questionID, String questionSource,
			int quesTypeID, int quesViewType, String uid, String createTime) {
		this.ebookID = ebookID;
		this.chapterID = chapterID;
		this.sectionID = sectionID;
		this.questionText = questionText;
		this.questionID = questionID;
		this.questionSource = questionSource;
		this.quesTypeID = quesTypeID;
		this.quesViewType = quesViewType;
		this.uid = uid;
		this.createTime = createTime;
	}

	public String getEbookID() {
		return ebookID;
	}

	public void setEbookID(String ebookID) {
		this.ebookID = ebookID;
	}

	public String getChapterID() {
		return chapterID;
	}

	public void setChapterID(String chapterID) {
		this.chapterID = chapterID;
	}

	public String getSectionID() {
		return sectionID;
	}

	public void setSectionID(String sectionID) {
		this.sectionID = sectionID;
	}

	public String getQuestionText() {
		return questionText;
	}

	public void setQuestionText(String questionText) {
		this.questionText = questionText;
	}

	public String getQuestionID() {
		return questionID;
	}

	public void setQuestionID(String questionID) {
		this.questionID = questionID;
	}

	public String getQuestionSource() {
		return questionSource;
	}

	public void setQuestionSource(String questionSource) {
		this.questionSource = questionSource;
	}

	public int getQuesTypeID() {
		return quesTypeID;
	}

	public void setQuesTypeID(int quesTypeID) {
		this.quesTypeID = quesTypeID;
	}

	public int getQuesViewType() {
		return quesViewType;
	}

	public void setQuesViewType(int quesViewType) {
		this.quesViewType = quesViewType;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal;
		if (this == o) {
			equal = true;
		} else if (o == null || getClass() != o.getClass()) {
			equal = false;
		} else {
			// do type cast
			QuestionBase questionBase = (QuestionBase) o;
			// questionID must be non-null here, because it is dereferenced directly.
			equal = this.questionID.equals(questionBase.questionID);
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Also needs a non-null questionID, and it stays consistent with equals by hashing only
		// that field.
		return this.questionID.hashCode();
	}

}
