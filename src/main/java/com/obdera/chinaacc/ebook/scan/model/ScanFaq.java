/*
 * Serializable FAQ entry whose fields are all strings, including ids, times and the answered flag.
 * Identity rests on faqId, so collections such as HashSet treat two entries with the same faqId as
 * one, whatever their other fields hold. title, createTime, categoryId, answerTime and boardId
 * have setters only and are seen again only in toString.
 */
package com.obdera.chinaacc.ebook.scan.model;

import java.io.Serializable;

/**
 * FAQ条目
 */
public class ScanFaq implements Serializable {
	// FAQ问题参数
	private String userName;
	private String boardId;
	private String faqId;
	private String title;
	private String createTime;
	private String content;
	private String topicId;
	private String categoryId;
	private String answer;
	private String answerTime;
	/**
	 * Kept as a string, not a boolean; its values are not checked.
	 */
	private String isAnswer;
	private String answererName;

	public String getFaqId() {
		return faqId;
	}

	public void setFaqId(String faqId) {
		this.faqId = faqId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAnswer() {
		return answer;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public String getAnswererName() {
		return answererName;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getIsAnswer() {
		return isAnswer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getUserName() {
		return userName;
	}

	public void setAnswerTime(String answerTime) {
		this.answerTime = answerTime;
	}

	public void setAnswererName(String answererName) {
		this.answererName = answererName;
	}

	public void setIsAnswer(String isAnswer) {
		this.isAnswer = isAnswer;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * Prints every field, including the ones that have no getter.
	 */
	@Override
	public String toString() {
		return "ScanFaq [userName=" + userName + ", boardId=" + boardId
				+ ", faqId=" + faqId + ", title=" + title + ", createTime="
				+ createTime + ", content=" + content + ", topicId=" + topicId
				+ ", categoryId=" + categoryId + ", answer=" + answer
				+ ", answerTime=" + answerTime + ", isAnswer=" + isAnswer
				+ ", answererName=" + answererName + "]";
	}

	/**
	 * Equality depends on faqId alone. obj that is null or not a ScanFaq is never equal; this
	 * faqId must be non-null, or the call throws.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ScanFaq)) {
			return false;
		}
		ScanFaq faq = (ScanFaq) obj;
		// This is exact String equality, so ids that differ only in case or surrounding spaces
		// count as different entries.
		return faqId.equals(faq.getFaqId());
	}

	@Override
	public int hashCode() {
		// Unlike equals, this tolerates a null faqId and hashes it to 0; equal faqId strings
		// always give equal hashes, as hash-based collections need.
		return faqId == null ? 0 : faqId.hashCode();
	}
}
