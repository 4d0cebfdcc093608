/*
 * One entry of the answer-count response: an id that FaqFetcher uses as a FaqPrefs key, and that
 * id's count as text.
 */
package com.obdera.chinaacc.ebook.faq.entity;

import java.io.Serializable;

public class FaqAnswer implements Serializable
{
	private String bookId;
	/**
	 * Kept as text. FaqFetcher parses it and stores "0" when it is not numeric.
	 */
	private String faqCnt;

	public String getBookId()
	{
		return bookId;
	}

	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}

	public String getFaqCnt()
	{
		return faqCnt;
	}

	public void setFaqCnt(String faqCnt)
	{
		this.faqCnt = faqCnt;
	}

	@Override
	public String toString()
	{
		return "FaqAnswer [bookId=" + bookId + ", faqCnt=" + faqCnt + "]";
	}
}
