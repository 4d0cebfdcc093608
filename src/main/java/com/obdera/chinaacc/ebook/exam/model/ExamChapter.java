/*
 * Holds one chapter of a book's exam tree: its identifying strings, a question count and the list
 * of ExamSection entries under it, plus an open flag that only setOpen changes after construction.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ExamChapter implements Serializable{
	private String uid;
	private String ebookID;
	private String chapterID;
	private String chapterName;
	private int quesCnt;
	private boolean isOpen;
	/**
	 * The constructor stores the list it is given, and getSections returns that same list, so
	 * edits made through either side change this chapter.
	 */
	private ArrayList<ExamSection> sections;
	
	public ExamChapter() {
	}
	public ExamChapter(String uid,String ebookID, String chapterID, String chapterName,int quesCnt,
			ArrayList<ExamSection> sections) {
		super();
		this.uid = uid;
		this.ebookID = ebookID;
		this.chapterID = chapterID;
		this.chapterName = chapterName;
		this.quesCnt = quesCnt;
		this.sections = sections;
		this.isOpen=false;
	}
	public String getUid() {
		return uid;
	}
	public String getChapterID() {
		return chapterID;
	}
	public String getChapterName() {
		return chapterName;
	}

	public int getQuesCnt() {
		return quesCnt;
	}

	public ArrayList<ExamSection> getSections() {
		return sections;
	}
	public String getEbookID() {
		return ebookID;
	}
	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}
	/**
	 * Prints the sections through each ExamSection's own toString.
	 */
	@Override
	public String toString() {
		return "ExamChapter [uid=" + uid + ", ebookID=" + ebookID
				+ ", chapterID=" + chapterID + ", chapterName=" + chapterName
				+ ", quesCnt=" + quesCnt + ", isOpen=" + isOpen + ", sections="
				+ sections + "]";
	}

}
