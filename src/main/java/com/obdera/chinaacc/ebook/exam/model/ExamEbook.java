/*
 * Root of a book, chapter and section tree: an ebook holds its identifiers, icon, question count
 * and a list of ExamChapter objects, each of which holds ExamSection objects. Every field except
 * chapters can be changed with a setter; chapters is set only by the six-argument constructor.
 */
package com.obdera.chinaacc.ebook.exam.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 图书实体类
 */
public class ExamEbook implements Serializable {
	private String uid;
	private String ebookID;
	private String ebookName;
	private String ebookIcon;
	/**
	 * Stored as given; no code here sums it from the chapters, so it can differ from their counts.
	 */
	private int quesCnt;
	private ArrayList<ExamChapter> chapters;

	/**
	 * Leaves chapters null, so getChapters returns null for an ebook built this way.
	 */
	public ExamEbook() {

	}

	public ExamEbook(String uid, String ebookID, String ebookName,
			String ebookIcon, int quesCnt, ArrayList<ExamChapter> chapters) {
		this.uid = uid;
		this.ebookID = ebookID;
		this.ebookName = ebookName;
		this.ebookIcon = ebookIcon;
		this.quesCnt = quesCnt;
		this.chapters = chapters;
	}

	/**
	 * @return uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @param uid
	 *            要设置的 uid
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return ebookID
	 */
	public String getEbookID() {
		return ebookID;
	}

	/**
	 * @param ebookID
	 *            要设置的 ebookID
	 */
	public void setEbookID(String ebookID) {
		this.ebookID = ebookID;
	}

	/**
	 * @return ebookName
	 */
	public String getEbookName() {
		return ebookName;
	}

	/**
	 * @param ebookName
	 *            要设置的 ebookName
	 */
	public void setEbookName(String ebookName) {
		this.ebookName = ebookName;
	}

	/**
	 * @return ebookIcon
	 */
	public String getEbookIcon() {
		return ebookIcon;
	}

	/**
	 * @param ebookIcon
	 *            要设置的 ebookIcon
	 */
	public void setEbookIcon(String ebookIcon) {
		this.ebookIcon = ebookIcon;
	}

	/**
	 * @return quesCnt
	 */
	public int getQuesCnt() {
		return quesCnt;
	}

	/**
	 * @param quesCnt
	 *            要设置的 quesCnt
	 */
	public void setQuesCnt(int quesCnt) {
		this.quesCnt = quesCnt;
	}

	/**
	 * @return chapters
	 */
	public ArrayList<ExamChapter> getChapters() {
		return chapters;
	}

	/**
	 * Walks the whole tree, because each chapter's toString in turn prints its sections.
	 */
	@Override
	public String toString() {
		return "ExamEbook [uid=" + uid + ", ebookID=" + ebookID
				+ ", ebookName=" + ebookName + ", ebookIcon=" + ebookIcon
				+ ", quesCnt=" + quesCnt + ", chapters=" + chapters + "]";
	}
}
