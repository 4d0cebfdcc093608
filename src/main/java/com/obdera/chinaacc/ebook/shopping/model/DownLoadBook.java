/*
 * Carries one downloadable book's id, name, path, size and progress, plus a state string that
 * DownLoadDao stores in the type column. Setting a non-empty screen-recording URL makes the book a
 * parent in state "1" and builds a child in state "2" pointing at that URL. DownLoadDao then saves
 * the child as a second row. Equality and hashing rest on bookId alone, and sorting treats bookId
 * as an integer.
 */
package com.obdera.chinaacc.ebook.shopping.model;

import com.obdera.frame.util.StringUtil;

import java.io.Serializable;

/**
 * 
 * 图书下载实体类
 * 
 */
public class DownLoadBook implements Serializable, Comparable {

	/**
	 * State values: "0" for a plain book, "1" for a book that has a screen-recording child, and
	 * "2" for that child. DownLoadDao selects child rows by "2".
	 */
	public static String STATE_NONE = "0";
	/** 应用所用状态 ***/
	public static String STATE_SCREEN_FILE = "1";
	public static String STATE_SCREEN_CHILD = "2";

	private String state = STATE_NONE;
	// 录屏文件
	private String screenFileUrl;
	// 子节点
	private DownLoadBook subBook;

	@Override
	public int compareTo(Object another) {
		// The cast means comparing against anything other than a DownLoadBook throws
		// ClassCastException.
		DownLoadBook book = (DownLoadBook) another;
		return compareById(book);
	}
	
	
	public String getState() {
		return state;
	}


	public void setState(String state) {
		this.state = state;
	}


	public void setScreenFileUrl(String screenFileUrl) {
		this.screenFileUrl = screenFileUrl;

		// The child copies bookId and bookName as they are at this moment, so setBookId and
		// setBookName must be called first, or the child gets a null id and a name ending in
		// "null". An empty value or the literal text "null" leaves state and subBook unchanged.
		if (StringUtil.isNotEmpty(screenFileUrl) && !"null".equals(screenFileUrl)) {
			this.state = DownLoadBook.STATE_SCREEN_FILE;
			subBook = new DownLoadBook();
			subBook.setBookId(this.bookId);
			subBook.setBookName("录屏文件_" + this.bookName);
			subBook.setDownLoadPath(screenFileUrl);
			subBook.state = DownLoadBook.STATE_SCREEN_CHILD;
		}
	}


	private String bookId;
	private String bookName;
	private String downLoadPath;
	private int isDownLoad;
	private int downLoadSize;
	private int fileSize;
	private int loadState;


	public DownLoadBook getSubBook() {
		return subBook;
	}


	public void setSubBook(DownLoadBook subBook) {

		this.subBook = subBook;
	}




	public int getDownLoadSize() {
		return downLoadSize;
	}


	public void setDownLoadSize(int downLoadSize) {
		this.downLoadSize = downLoadSize;
	}


	public void setIsDownLoad(int isDownLoad) {
		this.isDownLoad = isDownLoad;
	}


	public String getBookId() {
		return bookId;
	}


	public void setBookId(String id) {
		this.bookId = id;
	}


	public String getBookName() {
		return bookName;
	}


	public void setBookName(String name) {
		this.bookName = name;
	}


	public String getDownLoadPath() {
		return downLoadPath;
	}


	public void setDownLoadPath(String path) {
		this.downLoadPath = path;
	}


	public int getFileSize() {
		return fileSize;
	}


	public void setFileSize(int size) {
		this.fileSize = size;
	}


	public int getLoadState() {
		return loadState;
	}


	public void setLoadState(int loadState) {
		this.loadState = loadState;
	}


	@Override
	public int hashCode() {
		int result;
		// Uses only bookId, matching equals. A null id hashes to 31, and id "a" gives 97 + 31 =
		// 128.
		result = 0 + ((this.bookId == null) ? 0 : bookId.hashCode());
		result = result + 31;
		return result;
	}

	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		} else if (object == null) {
			return false;
		} else if (getClass() != object.getClass()) {
			return false;
		} else {
			DownLoadBook other = (DownLoadBook) object;
			// Two books are equal when both ids are null or the id strings are equal. Name, path
			// and state are ignored.
			if (this.bookId == null) {
				if (other.bookId != null) {
					return false;
				}
			} else if (!this.bookId.equals(other.bookId)) {
				return false;
			}
		}
		return true;
	}

	public int compareById(DownLoadBook book) {
		// Ids are parsed as ints, so "12" against "5" gives 7 and "5" sorts first. A non-numeric
		// or null id throws NumberFormatException.
		return Integer.parseInt(this.getBookId()) - Integer.parseInt(book.getBookId());
	}
	
	@Override
	public String toString() {
		// State, screenFileUrl and subBook are not included in this text.
		return "DownLoadBook [bookId=" + bookId + ", bookName=" + bookName + ", downLoadPath=" + downLoadPath + ", isDownLoad=" + isDownLoad + ", downLoadSize=" + downLoadSize + ", fileSize=" + fileSize
				+ ", loadState=" + loadState + "]";
	}


}
