/*
 * Built from a label, a box and an offset; the record ids, end flags and mark boxes stay null or
 * false until set.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.graphics.Rect;

/**
 * The box of one drawn character on a page: its element label and character offset, and the
 * note, wave line, highlight and question records that cover it.
 */
public class HitRegion {
	public String labelId;
	public Rect bounds;
	public int offset;
	// 笔记(4)、波浪线(2)、高亮(3)、问答(8)的oid
	public String noteId;
	public String markId;
	public String commentId;
	public String questionId;
	// 笔记/问答在此字结束，画标记
	public boolean atNoteEnd;
	public boolean atQuestionEnd;
	public Rect noteMarkRect;
	public Rect questionMarkRect;
	public boolean markShifted;

	public HitRegion(String labelId, Rect bounds, int offset) {
		this.labelId = labelId;
		this.bounds = bounds;
		this.offset = offset;
	}

	/** The oid of the record of this type (2 wave line, 3 highlight, 4 note, 8 question) here. */
	public String getTextAt(int type) {
		switch (type) {
		case 2:
			return markId;
		case 3:
			return commentId;
		case 4:
			return noteId;
		case 8:
			return questionId;
		default:
			return null;
		}
	}
}
