/*
 * One chapter entry of a book's catalog, with its sections.
 */
package com.obdera.chinaacc.ebook.read.data;

import java.util.List;

/**
 * 目录中的章
 */
public class CatalogChapter {
	public String id;
	public String name;
	public String link;
	public String size;
	public List<CatalogSection> sections;
}
