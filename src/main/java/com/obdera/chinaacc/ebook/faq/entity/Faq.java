/*
 * Serializable record of one FAQ question: its answer, the place in a book it quotes, and local
 * sync fields. Several accessor pairs read and write a field other than the one their name
 * suggests. getBookId uses faqId, getBookName uses submitDate, getQuestionId uses bookId,
 * getIsRead uses bookName and getFaqType uses chapterId. getQuestionIdValue, getIsReadFlag and
 * getFaqTypeValue reach questionId, isRead and faqType. getStartPosition and getEndPosition return
 * "0" in place of null or "null".
 */
package com.obdera.chinaacc.ebook.faq.entity;

import java.io.Serializable;

/**
 * 答疑实体类
 * 
 */
public class Faq implements Serializable {

	private String rowId;// 数据库id
	/**
	 * Reached only through getBookId/setBookId. It is the key for matching local rows, for the
	 * "faqIDs" upload, and for per-question counts in FaqPrefs.
	 */
	private String faqId;// 问题号
	/**
	 * Reached through getBookName/setBookName. FaqAdapter shows it as the row date, and
	 * FaqSaveTask copies it into answerDate for unanswered questions.
	 */
	private String submitDate;// 添加时间
	private String faqContent;// 问题内容
	private String answerContent;// 答疑内容
	private String answerDate;// 答疑时间
	private String isAnswer;// 0未回答 1已回答
	private String answerer;// 回答人
	/**
	 * Reached through getQuestionId/setQuestionId; FaqSaveTask passes it on as ReadAction.bookId.
	 */
	private String bookId;
	/**
	 * Reached through getIsRead/setIsRead; FaqAdapter shows it as the book name.
	 */
	private String bookName;
	/**
	 * Reached through getFaqType/setFaqType. It becomes ReadAction.chapterId and is the fallback
	 * for a missing section id.
	 */
	private String chapterId;
	private String chapterName;// 大章名（名称）
	private String sectionId;// 小节
	private String sectionName;// 小节名（名称）
	private String quoteContent;// 引用内容
	/**
	 * Reached through getQuestionIdValue/setQuestionIdValue.
	 */
	private String questionId;
	/**
	 * Reached through getIsReadFlag/setIsReadFlag. FaqAdapter hides the unread dot for "1" or "2",
	 * and FaqSaveTask keeps a stored "2".
	 */
	private String isRead;
	/**
	 * Reached through getFaqTypeValue/setFaqTypeValue. Type "2" records get a ReadAction, and
	 * types 3 to 6 are shown at book level.
	 */
	private String faqType;// 疑问类型
	private String isDraft;
	/**
	 * Either copied from the matching stored row or, for a new type "2" record, set to a fresh
	 * UUID shared with its ReadAction.
	 */
	private String oid;
	private String boardId;
	private String topicId;
	private String isTopic;
	private String categoryId;// 问题分类
	private String oldContent;// 旧内容

	// 开始标记
	private String startPtag;
	// 开始位置
	private String startPosition;
	// 结束标记
	private String endPtag;
	// 结束位置
	private String endPosition;
	
	private String pieceId;
	private String pieceName;
	
	public String getPieceId() {
		return pieceId;
	}

	public void setPieceId(String pieceId) {
		this.pieceId = pieceId;
	}

	public String getPieceName() {
		return pieceName;
	}

	public void setPieceName(String pieceName) {
		this.pieceName = pieceName;
	}

	public String getStartPtag() {
		return startPtag;
	}

	public void setStartPtag(String startPtag) {
		this.startPtag = startPtag;
	}

	/**
	 * Gives "0" for null or the literal "null" so FaqSaveTask's parseInt reads a missing position
	 * as offset 0.
	 */
	public String getStartPosition() {
		if("null".equals(startPosition) || startPosition == null){
			return "0";
		}
		return startPosition;
	}

	public void setStartPosition(String startPosition) {
		this.startPosition = startPosition;
	}

	public String getEndPtag() {
		return endPtag;
	}

	public void setEndPtag(String endPtag) {
		this.endPtag = endPtag;
	}

	/**
	 * Same rule as getStartPosition, for the end offset.
	 */
	public String getEndPosition() {
		if("null".equals(endPosition) || endPosition == null){
			return "0";
		}
		return endPosition;
	}

	public void setEndPosition(String endPosition) {
		this.endPosition = endPosition;
	}

	public String getIsTopic() {
		return isTopic;
	}

	public void setIsTopic(String isTopic) {
		this.isTopic = isTopic;
	}

	public String getOldContent() {
		return oldContent;
	}

	public void setOldContent(String oldContent) {
		this.oldContent = oldContent;
	}

	public String getBookId() {
		return faqId;
	}

	public void setBookId(String faqId) {
		this.faqId = faqId;
	}

	public String getBookName() {
		return submitDate;
	}

	public void setBookName(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getFaqContent() {
		return faqContent;
	}

	public void setFaqContent(String faqContent) {
		this.faqContent = faqContent;
	}

	public String getAnswerContent() {
		return answerContent;
	}

	public void setAnswerContent(String answerContent) {
		this.answerContent = answerContent;
	}

	public String getAnswerDate() {
		return answerDate;
	}

	public void setAnswerDate(String answerDate) {
		this.answerDate = answerDate;
	}

	public String getIsAnswer() {
		return isAnswer;
	}

	public void setIsAnswer(String isAnswer) {
		this.isAnswer = isAnswer;
	}

	public String getAnswerer() {
		return answerer;
	}

	public void setAnswerer(String answerer) {
		this.answerer = answerer;
	}

	public String getQuestionId() {
		return bookId;
	}

	public void setQuestionId(String bookId) {
		this.bookId = bookId;
	}

	public String getIsRead() {
		return bookName;
	}

	public void setIsRead(String bookName) {
		this.bookName = bookName;
	}

	public String getFaqType() {
		return chapterId;
	}

	public void setFaqType(String chapterId) {
		this.chapterId = chapterId;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public String getSectionName() {
		return sectionName;
	}

	public void setSectionName(String sectionName) {
		this.sectionName = sectionName;
	}

	public String getQuoteContent() {
		return quoteContent;
	}

	public void setQuoteContent(String quoteContent) {
		this.quoteContent = quoteContent;
	}

	public String getQuestionIdValue() {
		return questionId;
	}

	public void setQuestionIdValue(String questionId) {
		this.questionId = questionId;
	}

	public String getIsReadFlag() {
		return isRead;
	}

	public void setIsReadFlag(String isRead) {
		this.isRead = isRead;
	}

	public String getFaqTypeValue() {
		return faqType;
	}

	public void setFaqTypeValue(String faqType) {
		this.faqType = faqType;
	}

	public String getIsDraft() {
		return isDraft;
	}

	public void setIsDraft(String isDraft) {
		this.isDraft = isDraft;
	}

	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getBoardId() {
		return boardId;
	}

	public void setBoardId(String boardId) {
		this.boardId = boardId;
	}

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * Labels use the field names, so "faqId" here is what getBookId() returns and "bookName" is
	 * what getIsRead() returns.
	 */
	@Override
	public String toString() {
		return "Faq [_id=" + rowId + ", faqId=" + faqId + ", submitDate="
				+ submitDate + ", faqContent=" + faqContent
				+ ", answerContent=" + answerContent + ", answerDate="
				+ answerDate + ", isAnswer=" + isAnswer + ", answerer="
				+ answerer + ", bookId=" + bookId + ", bookName=" + bookName
				+ ", chapterId=" + chapterId + ", chapterName=" + chapterName
				+ ", sectionId=" + sectionId + ", sectionName=" + sectionName
				+ ", quoteContent=" + quoteContent + ", questionId="
				+ questionId + ", isRead=" + isRead + ", faqType=" + faqType
				+ ", isDraft=" + isDraft + ", oid=" + oid + ", boardId="
				+ boardId + ", topicId=" + topicId + ", isTopic=" + isTopic
				+ ", categoryId=" + categoryId + ", oldContent=" + oldContent
				+ ", startPtag=" + startPtag + ", startPosition="
				+ startPosition + ", endPtag=" + endPtag + ", endPosition="
				+ endPosition + ", pieceId=" + pieceId + ", pieceName="
				+ pieceName + "]";
	}

}
