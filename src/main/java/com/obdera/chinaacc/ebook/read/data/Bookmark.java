/*
 * Plain data holder for one bookmark: some fields are public and set directly, while others are
 * private behind getters and setters.
 */
package com.obdera.chinaacc.ebook.read.data;

/**
 * 书签：一页的开始位置(pid = "source:offset")，存于bookmark表
 */
public class Bookmark {
	public String markId;
	public String key;
	public String chapterId;
	public String sectionId;
	public String pieceId;
	public String actionId;
	public int syncStatus;
	/**
	 * A new bookmark counts as an add action unless execFlag is changed.
	 */
	public int execFlag = ReadAction.EXEC_FLAG_ADD;
	public String innerId;
	private String bookId;
	private String uid;
	private int htmlIndex;
	private String pid;
	private String content;
	private String date;
	private String progress;

	public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getHtmlIndex() {
		return htmlIndex;
	}

	public void setHtmlIndex(int htmlIndex) {
		this.htmlIndex = htmlIndex;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getProgress() {
		return progress;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public String getChapterId() {
		// chapterId is public and has no setter; this getter only reads the field.
		return chapterId;
	}
}
