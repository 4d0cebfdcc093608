/*
 * One section entry of a catalog; chapterId and chapterName repeat its chapter, and pages list its
 * content.
 */
package com.obdera.chinaacc.ebook.read.data;

import java.util.List;

/**
 * 目录中的节
 */
public class CatalogSection {
	public String id;
	public String name;
	public String link;
	public String size;
	// qflag: 本节有习题
	public boolean flagged;
	public String chapterId;
	public String chapterName;
	public List<ChapterContent> pages;
}
