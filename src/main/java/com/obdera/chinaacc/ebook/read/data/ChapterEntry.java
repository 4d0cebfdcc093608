/*
 * Field-only holder with no behaviour, pairing an id, file name, title and URL with a start and
 * end page.
 */
package com.obdera.chinaacc.ebook.read.data;

public class ChapterEntry {
    public String id;
    public String fileName;
    public int startPage;
    public int endPage;
    public String title;
    public String url;
}
