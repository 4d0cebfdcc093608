/*
 * A plain value holder: the constructor takes the six fields in book, chapter and section order,
 * each as an id followed by a name, and the public fields can be changed afterwards.
 */
package com.obdera.chinaacc.ebook.exam.model;

/**
 * One flat row of the server's ebookList (book, chapter, section with their names), from which the
 * member question sync builds the book/chapter/section tree.
 */
public class EbookTreeRow {
	public String ebookId;
	public String ebookName;
	public String chapterId;
	public String chapterName;
	public String sectionId;
	public String sectionName;

	public EbookTreeRow(String ebookId, String ebookName, String chapterId, String chapterName, String sectionId,
			String sectionName) {
		this.ebookId = ebookId;
		this.ebookName = ebookName;
		this.chapterId = chapterId;
		this.chapterName = chapterName;
		this.sectionId = sectionId;
		this.sectionName = sectionName;
	}
}
