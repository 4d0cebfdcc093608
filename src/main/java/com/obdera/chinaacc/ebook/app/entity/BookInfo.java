/*
 * Describes one book by its id, name, cover address, local file path and page count. ReadingState
 * holds these objects as its current and previous book.
 */
package com.obdera.chinaacc.ebook.app.entity;

public class BookInfo {
	private String bookId;
	private String bookName;
	private String coverUrl;
	private String filePath;
	/**
	 * Left at 0 until setPageCount is called.
	 */
	private int pageCount;


    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getBookId() {
		return bookId;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

}
