/*
 * Carries a reading note between a database row and the app. The Cursor constructor reads each
 * column by name. toContentValues writes the same columns back, except the row id. parseContent
 * splits stored note text around the marker "<gg>" into the text before the selection, the
 * selected text and the text after it. Public int constants give codes for the sync state and for
 * add, edit and delete actions.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

public class Note implements Serializable{
	
	/**
	 * Codes of the kind stored in syncState, which is saved in the "issyncs" column.
	 */
	public static int SYNC_NONE=0;
	public static int SYNC_DONE=1;	
	public static int ACTION_ADD=1;
	public static int ACTION_EDIT=2;
	public static int ACTION_DELETE=3;
	public Note(){
		
	}
	/**
	 * A null cursor leaves every field at its default, which is mostly an empty string. Otherwise
	 * each named column is read from the cursor's current row.
	 */
	public Note(Cursor cursor){
		if(cursor!=null){
			rowId=cursor.getInt(cursor.getColumnIndex("_id"));
			noteId=cursor.getString(cursor.getColumnIndex("note_id"));
			submitDate=cursor.getString(cursor.getColumnIndex("submit_date"));
			noteContent=cursor.getString(cursor.getColumnIndex("note_content"));
			bookId=cursor.getString(cursor.getColumnIndex("book_id"));
			bookName=cursor.getString(cursor.getColumnIndex("book_name"));
			chapterId=cursor.getString(cursor.getColumnIndex("chapter_id"));
			chapterName=cursor.getString(cursor.getColumnIndex("chapter_name"));
			selectionId=cursor.getString(cursor.getColumnIndex("selection_id"));
			selectionName=cursor.getString(cursor.getColumnIndex("selection_name"));
			oid=cursor.getString(cursor.getColumnIndex("oid"));
			actionId=cursor.getString(cursor.getColumnIndex("action_id"));
			syncState=cursor.getInt(cursor.getColumnIndex("issyncs"));
			execFlag=cursor.getInt(cursor.getColumnIndex("execflag"));
		}
	}
	
	public void setChapterName(String chapterName){
		this.chapterName=chapterName;
	}
	
	/**
	 * rowId is not written, so these values hold no "_id". chapterName and actionId have no
	 * default and can be written as null.
	 */
	public ContentValues toContentValues(){
		ContentValues values=new ContentValues();
		values.put("note_id", noteId);
		values.put("submit_date", submitDate);
		values.put("note_content", noteContent);
		values.put("book_id", bookId);
		values.put("book_name", bookName);
		values.put("chapter_id", chapterId);
		values.put("chapter_name", chapterName);
		values.put("selection_id", selectionId);
		values.put("selection_name", selectionName);
		values.put("action_id", actionId);
		values.put("oid", oid);
		values.put("issyncs", syncState);
		values.put("execflag", execFlag);
		return values;		
	}
	
	public String getNoteId() {
		return noteId;
	}

	public void setNoteId(String noteId) {
		this.noteId = noteId;
	}

	public String getSubmitDate() {
		return submitDate;
	}

	public void setSubmitDate(String submitDate) {
		this.submitDate = submitDate;
	}

	public String getNoteContent() {
		return noteContent;
	}

	public void setNoteContent(String noteContent) {
		this.noteContent = noteContent;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}

	public void setSelectionId(String selectionId) {
		this.selectionId = selectionId;
	}

	public void setSelectionName(String selectionName) {
		this.selectionName = selectionName;
	}

	public String getOid() {
		return oid;
	}
	
	public void setOid(String oid){
		this.oid=oid;
	}
	
	/**
	 * Most text fields start as empty strings, so an unset field is saved as "" rather than null.
	 */
	private String noteId = "";
	private String submitDate = "";
	private String noteContent = "";
	private String bookId = "";
	private String bookName = "";
	private String chapterId = "";
	private String chapterName;
	private String selectionId = "";
	private String selectionName = "";
	private String oid = "";
	public String actionId;
	public int syncState;
	private int rowId;
	public int execFlag;
	public String title;
	public String content;
	public int position;
	public String prefix="";
	public String selectedText="";
	public String suffix="";

	public void parseContent(String noteText){
		// For example, "ab<gg>cd<gg>ef" gives prefix "ab", selectedText and content "cd", and
		// suffix "ef". Parts after the third are ignored. For "ab<gg>", split drops the trailing
		// empty part, so only prefix is set and content keeps its earlier value.
		if(noteText!=null&&noteText.contains("<gg>")){
			String[] array=noteText.split("<gg>");
			int index=0;
			for(String text:array){
				if(index==0){
					prefix=text;
				}else if(index==1){
					selectedText=text;
					this.content=selectedText;
				}else if(index==2){
					suffix=text;
				}
				index++;
			}			
		}else{
			// Without the marker, the whole text becomes content, and prefix, selectedText and
			// suffix keep their current values.
			content=noteText;
		}
	}

}
