package com.obdera.chinaacc.ebook.shopping.model;

import java.io.Serializable;

/**
 * 
 * 书籍信息实体
 * 
 */
public class BookInfo implements Serializable {
	private String title;
	private String author;
	private String coverUrl;
	private String isbn;


	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}


	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}


	/**
	 * @param author
	 *            the author to set
	 */
	public void setAuthor(String author) {
		this.author = author;
	}


	/**
	 * @return the coverUrl
	 */
	public String getCoverUrl() {
		return coverUrl;
	}


	/**
	 * @param coverUrl
	 *            the coverUrl to set
	 */
	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}


	/**
	 * @param isbn
	 *            the isbn to set
	 */
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}



}
