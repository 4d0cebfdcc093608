/*
 * Records the book now being read and the one read before it. Both are Serializable so they can be
 * stored or passed whole.
 */
package com.obdera.chinaacc.ebook.app.entity;

import java.io.Serializable;

public class ReadingState implements Serializable {
	
	private BookInfo currentBook;
	private BookInfo previousBook;
	
	
	public BookInfo getCurrentBook() {
		return currentBook;
	}
	public void setCurrentBook(BookInfo currentBook) {
		this.currentBook = currentBook;
	}
	public BookInfo getPreviousBook() {
		return previousBook;
	}
	public void setPreviousBook(BookInfo previousBook) {
		this.previousBook = previousBook;
	}
}
