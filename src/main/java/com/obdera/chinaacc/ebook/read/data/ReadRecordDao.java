/*
 * Stores and reads a reader's per-book data in SQLite: marked text ranges in user_action_record,
 * notes in user_note, bookmarks, reading positions, page widths and linked questions in user_faq.
 * Most methods share one SQLiteDatabase handle from DatabaseManager, re-fetched when found closed,
 * and catch exceptions, printing or dropping them, so callers see null, an empty result or a
 * partial one rather than an error. Several delete paths remove a row outright while its issyncs
 * is STATUS_NONE, and otherwise mark it EXEC_FLAG_DELETED and reset it to STATUS_NONE. Marking a
 * row this way hides it from the normal reads and lets the getUnsynced methods hand it out; once
 * the update methods stamp rows STATUS_SYNCED, deleteSyncedActions and deleteSyncedBookmarks purge
 * them. Text ranges are stored in json_text as "startLabel:offset;endLabel:offset" and parsed back
 * on each read.
 */
package com.obdera.chinaacc.ebook.read.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.ScreenUtil;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.read.view.MixedEditText;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.db.DatabaseOperator;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadRecordDao {
	/**
	 * Shared handle for every query here; methods replace it from DatabaseManager when they find
	 * it closed, so the object it refers to can change between calls.
	 */
	private SQLiteDatabase database;
	/**
	 * Built with the handle held at construction; a later re-fetch into the database field
	 * reassigns only this class's reference, not the one already passed to noteDao.
	 */
	private NoteDao noteDao;

	/**
	 * Takes the database from the DatabaseManager singleton, so an instance can only be created
	 * once that manager can supply one.
	 */
	public ReadRecordDao() {
		this.database = DatabaseManager.getInstance().getDatabase();
		noteDao = new NoteDao(database);
	}

	/**
	 * Saves one action row after removing the rows it replaces. deleteOid holds
	 * semicolon-separated oids, so "a;b" removes the rows for "a" and "b". For type 8 the user_faq
	 * rows, and for type 4 the user_note rows, that pointed at each old oid are moved to
	 * readAction.oid so they follow the new record. A null readAction does nothing, and any
	 * exception is printed and swallowed.
	 */
	public void saveAction(ReadAction readAction) {
		try {
			if (readAction != null) {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				// The deletes, the repointing and the insert share one transaction: if the insert
				// throws, endTransaction runs without setTransactionSuccessful and the deleted
				// rows are rolled back.
				database.beginTransaction();
				try {
				if (StringUtil.isNotEmpty(readAction.deleteOid)) {
					String[] oids = readAction.deleteOid.split(";");
					for (String oid : oids) {
						deleteActionsByOid(oid);
						if(readAction.type == 8){
							// Repoint failures are caught here so they do not escape the
							// transaction block; the new row is still inserted and committed.
							try{
								// 提问改为指向新的oid
								String[] user_faqArgs = { readAction.oid ,oid };
								database.execSQL("UPDATE user_faq"
										+ " SET oid = ? where oid = ?", user_faqArgs);
							}catch (Exception e) {
								e.printStackTrace();
							}
							
						}else if(readAction.type == 4){
							// 笔记改为指向新的oid
							try{
								String[] noteArgs = { readAction.oid ,oid };
						database.execSQL("UPDATE user_note"
								+ " SET oid = ? where oid = ?", noteArgs);
					} catch (Exception e) {
						e.printStackTrace();
					}
						}
					}
				}

				// Order must match the column list below: startLabel goes into pid, signContent
				// into content, deleteFlag into action_id, count into issyncs and createTime into
				// ebookinner_id; execflag is written as EXEC_FLAG_ADD whatever the action carried.
				Object[] args = { readAction.startLabel, readAction.oid,
						readAction.sid, readAction.chapterName,
						readAction.chapterId, readAction.date,
						readAction.userId, readAction.bookId,
						readAction.htmlIndex, readAction.position,
						readAction.jsonText, readAction.type,
						readAction.signContent, readAction.noteContent,
						readAction.pieceId, readAction.pieceName,
						readAction.sectionId,readAction.deleteFlag,
						readAction.count,ReadAction.EXEC_FLAG_ADD,readAction.createTime};

				String sql = "insert into user_action_record"
						+ " (pid,oid,sid,chapter_name,chapter_id,date,user_id,"
						+ "book_id,page_index,position,json_text,type,content,noteContent,piece_id,piece_name,section_id,action_id ,issyncs ,execflag ,ebookinner_id ) values"
						+ " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				database.execSQL(sql, args);

				database.setTransactionSuccessful();
				} finally {
					database.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the live actions of one type in a section, with only book, chapter, page, oid,
	 * section and the parsed range filled. The list is empty when nothing matches; if a row's
	 * json_text cannot be parsed, the exception ends the loop and the rows read so far are
	 * returned.
	 */
	public List<ReadAction> getActionsBySection(String userId, int sectionId,
			String bookId, String type) {
		List<ReadAction> readActions = new ArrayList<ReadAction>();
		Cursor c = null;
		try {
			String[] args = new String[] { userId, sectionId + "", bookId, type };
			// order by json_text compares the range strings as text, so "p10:0;..." sorts before
			// "p9:0;...", not in numeric page order.
			String sql = "select * from user_action_record"
					+ " where user_id = ? and section_id = ? and book_id = ? and type = ? and execflag <> "
					+ ReadAction.EXEC_FLAG_DELETED + " order by json_text";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			c = database.rawQuery(sql, args);
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					ReadAction action = new ReadAction();
					action.bookId = c.getString(c.getColumnIndex("book_id"));
					action.chapterId = c.getString(c
							.getColumnIndex("chapter_id"));
					action.htmlIndex = c.getInt(c.getColumnIndex("page_index"));
					action.oid = c.getString(c.getColumnIndex("oid"));
					action.jsonText = c.getString(c.getColumnIndex("json_text"));
					// For json_text "p3:12;p4:7" this yields startLabel "p3", startOffSet 12,
					// endLabel "p4" and endOffSet 7. A value without ";" or ":", or with a
					// non-numeric offset, throws here and is caught below.
					String[] ps = action.jsonText.split(";");
					String[] start = ps[0].split(":");
					String[] end = ps[1].split(":");
					action.startLabel = start[0];
					action.startOffSet = Integer.parseInt(start[1]);
					action.endLabel = end[0];
					action.endOffSet = Integer.parseInt(end[1]);
					action.sectionId = c.getString(c
							.getColumnIndex("section_id"));
					readActions.add(action);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return readActions;
	}

	/*
	 * ==================================================================
	 * ================== 笔记信息
	 * ==================================================================
	 * =========
	 */
	public ReadAction getNoteById(String noteId) {
		// Joins the note to its action row by oid and merges both into one ReadAction: the note's
		// action_id lands in deleteFlag, its note_content in noteContent, and the action's pid in
		// productId. The filter tests the note's execflag, not the action's. If several rows
		// match, each pass overwrites action, so the last row is returned; null means no match or
		// an error.
		ReadAction action = null;
		Cursor ca = null;
		try {
			// The user comes from PageExtra.getUserId(), not from a parameter, so only the current
			// user's notes are found.
			String[] args = new String[] { noteId, PageExtra.getUserId() };
			String sql = "select a.book_id,a.chapter_id,a.chapter_name,a.content,a.date,a.json_text,n.note_content,"
					+ "a.oid as noteoid,a.page_index as notepage_index,a.pid as notepid,"
					+ "a.piece_id as notepiece_id,a.piece_name as notepiece_name,a.position,"
					+ "a.section_id as notesection_id," 
					+ "a.sid as notesid,a.type as noteType," 
					+ "n.note_id,n.action_id as action_id "
					+ "from user_action_record"
					+ "  a "
					+ ",user_note n where a.oid = n.oid and n.note_id = ? and a.user_id = ? and n.execflag <> "
					+ ReadAction.EXEC_FLAG_DELETED + ";";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database.rawQuery(sql, args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				do {
					action = new ReadAction();
					action.deleteFlag = ca.getString(ca
							.getColumnIndex("action_id"));
					action.bookId = ca.getString(ca.getColumnIndex("book_id"));
					action.chapterId = ca.getString(ca
							.getColumnIndex("chapter_id"));
					action.chapterName = ca.getString(ca
							.getColumnIndex("chapter_name"));
					action.setSignContent(ca.getString(ca
									.getColumnIndex("content")));
					action.date = ca.getString(ca.getColumnIndex("date"));
					action.noteContent = ca.getString(ca
							.getColumnIndex("note_content"));
					action.oid = ca.getString(ca.getColumnIndex("noteoid"));
					action.productId = ca
							.getString(ca.getColumnIndex("notepid"));
					action.pieceId = ca.getString(ca
							.getColumnIndex("notepiece_id"));
					action.pieceName = ca.getString(ca
							.getColumnIndex("notepiece_name"));
					action.position = ca.getString(ca
							.getColumnIndex("position"));
					action.sid = ca.getString(ca.getColumnIndex("notesid"));
					action.type = ca.getInt(ca.getColumnIndex("noteType"));
					action.sectionId = ca.getString(ca
							.getColumnIndex("notesection_id"));
					
					action.htmlIndex = ca.getInt(ca
							.getColumnIndex("notepage_index"));
					
					action.jsonText = ca.getString(ca
							.getColumnIndex("json_text"));
					String[] ps = action.jsonText.split(";");
					String[] start = ps[0].split(":");
					String[] end = ps[1].split(":");
					action.startLabel = start[0];
					action.startOffSet = Integer.parseInt(start[1]);
					action.endLabel = end[0];
					action.endOffSet = Integer.parseInt(end[1]);
				} while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}

		return action;
	}

	/**
	 * Looks up the live action row with this oid for the current user. Its issyncs value is copied
	 * into count, which removeActionByOid reads to choose between a hard and a soft delete. As in
	 * getNoteById, the last matching row wins, and null means no match or an error.
	 */
	public ReadAction getActionByOid(String oid) {
		ReadAction action = null;
		Cursor ca = null;
		try {
			String[] args = new String[] { oid, PageExtra.getUserId() };
			String sql = "select a.issyncs,a.book_id,a.chapter_id,a.chapter_name,a.content,a.date,a.json_text,a.oid as noteoid,"
			+ "a.page_index as notepage_index,a.pid as notepid,a.piece_id as notepiece_id,a.piece_name as notepiece_name,a.position,"
			+ "a.section_id as notesection_id,a.sid as notesid,a.type as noteType from "
			+ "user_action_record" + "  a "
			+ "where a.oid = ? and a.user_id = ? and a.execflag <> "
			+ ReadAction.EXEC_FLAG_DELETED + ";";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			
			ca = database.rawQuery(sql, args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				do {
					action = new ReadAction();
					int index = ca.getInt(ca.getColumnIndex("issyncs"));
					action.count = index;
					action.bookId = ca.getString(ca.getColumnIndex("book_id"));
					action.chapterId = ca.getString(ca.getColumnIndex("chapter_id"));
					action.chapterName = ca.getString(ca.getColumnIndex("chapter_name"));
					action.setSignContent(ca.getString(ca.getColumnIndex("content")));
					action.date = ca.getString(ca.getColumnIndex("date"));
					action.oid = ca.getString(ca.getColumnIndex("noteoid"));
					action.productId = ca.getString(ca.getColumnIndex("notepid"));
					action.pieceId = ca.getString(ca.getColumnIndex("notepiece_id"));
					action.pieceName = ca.getString(ca.getColumnIndex("notepiece_name"));
					action.position = ca.getString(ca.getColumnIndex("position"));
					action.sid = ca.getString(ca.getColumnIndex("notesid"));
					action.type = ca.getInt(ca.getColumnIndex("noteType"));
					action.sectionId = ca.getString(ca.getColumnIndex("notesection_id"));
					action.htmlIndex = ca.getInt(ca.getColumnIndex("notepage_index"));
					action.jsonText = ca.getString(ca.getColumnIndex("json_text"));
					String[] ps = action.jsonText.split(";");
					String[] start = ps[0].split(":");
					String[] end = ps[1].split(":");
					action.startLabel = start[0];
					action.startOffSet = Integer.parseInt(start[1]);
					action.endLabel = end[0];
					action.endOffSet = Integer.parseInt(end[1]);
				} while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return action;
	}

	/**
	 * 未同步的阅读记录
	 */
	public List<ReadAction> getUnsyncedActions(String bookId,int type) {
		// Collects the current user's action rows for a book whose issyncs is STATUS_NONE,
		// soft-deleted ones included, because those deletions still have to be sent. Returns null,
		// not an empty list, when there are none. execflag is copied into index and action_id into
		// deleteFlag, the fields updateActionRecord later writes back.
		List<ReadAction> actions = null;
		Cursor ca = null;
		try {
				String[] args = new String[] { PageExtra.getUserId(), bookId };
				StringBuffer str = new StringBuffer();
				str.append("select ");
				str.append("a.book_id,a.chapter_id,a.chapter_name,a.content,a.date,a.json_text,a.noteContent,");
				str.append("a.oid,a.page_index,a.pid, a.piece_id,a.piece_name,a.position,");
				str.append("a.section_id,a.sid,a.type,a.execflag ,a.action_id ");
				str.append("from user_action_record"
						+ "  a  ");
				str.append("where  a.user_id = ?"
						+ " and a.book_id = ?"
						+ " and a." + "issyncs" + "="+ReadAction.STATUS_NONE);
				// 102: 只取非笔记记录，103: 只取笔记记录
				if(type == 102){
					str.append(" and a.type <>").append(4);
				}else if(type == 103){
					str.append(" and a.type =").append(4);
				}
				str.append(";");
				
				if(!database.isOpen()){
					database = DatabaseManager.getInstance().getDatabase();
				}
				ca = database.rawQuery(str.toString(), args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					actions = new ArrayList<ReadAction>();
					do {
						ReadAction action = new ReadAction();
						action.bookId = ca.getString(ca.getColumnIndex("book_id"));
						action.chapterId = ca.getString(ca.getColumnIndex("chapter_id"));
						action.chapterName = ca.getString(ca.getColumnIndex("chapter_name"));
						action.setSignContent(ca.getString(ca.getColumnIndex("content")));
						action.date = ca.getString(ca.getColumnIndex("date"));
						action.noteContent = ca.getString(ca.getColumnIndex("noteContent"));
						action.oid = ca.getString(ca.getColumnIndex("oid"));
						action.productId = ca.getString(ca.getColumnIndex("pid"));
						action.pieceId = ca.getString(ca.getColumnIndex("piece_id"));
						action.pieceName = ca.getString(ca.getColumnIndex("piece_name"));
						action.position = ca.getString(ca.getColumnIndex("position"));
						action.sid = ca.getString(ca.getColumnIndex("sid"));
						action.type = ca.getInt(ca.getColumnIndex("type"));
						action.sectionId = ca.getString(ca.getColumnIndex("section_id"));
						action.htmlIndex = ca.getInt(ca.getColumnIndex("page_index"));
						action.index = ca.getInt(ca.getColumnIndex("execflag"));
						action.deleteFlag = ca.getString(ca.getColumnIndex("action_id"));
						
						action.oid = ca.getString(ca.getColumnIndex("oid"));
						action.jsonText = ca.getString(ca.getColumnIndex("json_text"));
						String[] ps = action.jsonText.split(";");
						String[] start = ps[0].split(":");
						String[] end = ps[1].split(":");
						action.startLabel = start[0];
						action.startOffSet = Integer.parseInt(start[1]);
						action.endLabel = end[0];
						action.endOffSet = Integer.parseInt(end[1]);
						actions.add(action);
					} while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}

		return actions;
	}
	
	
	/**
	 * 未同步的笔记
	 */
	public List<ReadAction> getUnsyncedNotes(String bookId) {
		// Returns the current user's notes for a book whose own issyncs is STATUS_NONE, merged
		// with location fields from their action row. The date comes from the note's submit_date,
		// index from the note's execflag and label from note_id. Returns null when none match.
		String selectSql = "select n.[book_id] as book_id ," +
				"n.[chapter_id] as chapter_id,n.[chapter_name] as chapter_name ," +
				"r.[content] as content , n.[submit_date] as date, n.[note_content] as noteContent , n.[oid] as oid , " + 
				"r.[pid] as pid,r.[piece_id] as piece_id, r.[piece_name] as piece_name,r.[position] as position ,n.[execflag] as execflag , n.[note_id] as note_id," +
				"r.[sid] as sid ,r.[type] as type ,r.[section_id] as section_id,r.[page_index] as page_index,r.[json_text] as json_text ,n.action_id as action_id " +
				"from user_note n,user_action_record r where n.[oid] = r.[oid] and r.[user_id] = ? and n.[book_id] = ? and  n.[issyncs] = "+ReadAction.STATUS_NONE+";";	
		List<ReadAction> actions = null;
		Cursor ca = null;
		try {
		String[] args = new String[] { PageExtra.getUserId(), bookId };
		StringBuffer str = new StringBuffer();
		str.append(selectSql);
		
		if(!database.isOpen()){
			database = DatabaseManager.getInstance().getDatabase();
		}
		ca = database.rawQuery(str.toString(), args);
		if (ca.getCount() > 0 && ca.moveToFirst()) {
			actions = new ArrayList<ReadAction>();
			do {
			ReadAction action = new ReadAction();
				action.bookId = ca.getString(ca
						.getColumnIndex("book_id"));
				action.chapterId = ca.getString(ca
						.getColumnIndex("chapter_id"));
				action.chapterName = ca.getString(ca
						.getColumnIndex("chapter_name"));
				action.setSignContent(ca.getString(ca
								.getColumnIndex("content")));
				action.date = ca.getString(ca.getColumnIndex("date"));
				action.noteContent = ca.getString(ca
						.getColumnIndex("noteContent"));
				action.oid = ca.getString(ca.getColumnIndex("oid"));
				action.productId = ca
						.getString(ca.getColumnIndex("pid"));
				action.pieceId = ca.getString(ca
						.getColumnIndex("piece_id"));
				action.pieceName = ca.getString(ca
						.getColumnIndex("piece_name"));
				action.position = ca.getString(ca
						.getColumnIndex("position"));
				action.sid = ca.getString(ca.getColumnIndex("sid"));
				action.type = ca.getInt(ca.getColumnIndex("type"));
				action.sectionId = ca.getString(ca
						.getColumnIndex("section_id"));
				action.htmlIndex = ca.getInt(ca
						.getColumnIndex("page_index"));
			
				// label carries note_id and index the note's execflag, so updateNote can write the
				// sync result back to this same note row.
				action.index = ca.getInt(ca.getColumnIndex("execflag"));
				action.label =ca.getString(ca.getColumnIndex("note_id"));
				
				action.jsonText = ca.getString(ca
						.getColumnIndex("json_text"));
				action.deleteFlag =ca.getString(ca.getColumnIndex("action_id"));
				
				String[] ps = action.jsonText.split(";");
				String[] start = ps[0].split(":");
				String[] end = ps[1].split(":");
				action.startLabel = start[0];
				action.startOffSet = Integer.parseInt(start[1]);
				action.endLabel = end[0];
				action.endOffSet = Integer.parseInt(end[1]);
				actions.add(action);
			}while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}

		return actions;
	}

	/**
	 * Works like getActionsBySection but matches page_index. For type "4" an action is kept only
	 * while getNotesByOid still finds notes for its oid, so a range whose notes were all removed
	 * is not returned.
	 */
	public List<ReadAction> getActionsByPage(String userId, int htmlIndex,
			String bookId, String type) {
		List<ReadAction> readActions = new ArrayList<ReadAction>();
		Cursor c = null;
		try {
			String[] args = new String[] { userId, htmlIndex + "", bookId, type };
			String sql = "select * from user_action_record"
					+ " where user_id = ? and page_index = ? and book_id = ? and type = ? and execflag <> "
					+ ReadAction.EXEC_FLAG_DELETED + " order by json_text";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			c = database.rawQuery(sql, args);
			if (c.getCount() > 0 && c.moveToFirst()) {
				do {
					ReadAction action = new ReadAction();
					action.bookId = c.getString(c.getColumnIndex("book_id"));
					action.chapterId = c.getString(c
							.getColumnIndex("chapter_id"));
					action.htmlIndex = c.getInt(c.getColumnIndex("page_index"));
					action.oid = c.getString(c.getColumnIndex("oid"));
					action.jsonText = c.getString(c.getColumnIndex("json_text"));
					String[] ps = action.jsonText.split(";");
					String[] start = ps[0].split(":");
					String[] end = ps[1].split(":");
					action.startLabel = start[0];
					action.startOffSet = Integer.parseInt(start[1]);
					action.endLabel = end[0];
					action.endOffSet = Integer.parseInt(end[1]);
					action.sectionId = c.getString(c
							.getColumnIndex("section_id"));
					// 笔记类型只保留仍有笔记的记录
					if (Integer.valueOf(type).intValue() == 4) {
						ArrayList<Note> notes = getNotesByOid(action.oid);
						if (notes != null && !notes.isEmpty()) {
							readActions.add(action);
						}
					} else {
						readActions.add(action);
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return readActions;
	}

	/**
	 * Returns null for a null or empty oid, otherwise whatever noteDao.findByOid returns.
	 */
	public ArrayList<Note> getNotesByOid(String oid) {
		if (!StringUtil.isNotEmpty(oid)) {
			return null;
		}
		return noteDao.findByOid(oid);
	}

	/**
	 * Reads the oid of the first user_note row with this action_id. Returns null for an empty id,
	 * no match or a failed query.
	 */
	public String getOidByActionId(String actionId) {
		String oid = null;
		if(StringUtil.isNotEmpty(actionId)){
			
		String[] args = new String[] { actionId };

		Cursor ca;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database
					.rawQuery(
							"select oid from user_note"
									+ " where action_id = ?", args);
		} catch (Exception e) {
			e.printStackTrace();
			return oid;
		}
		if (ca.getCount() > 0 && ca.moveToFirst()) {
			oid = ca.getString(0);
		}
		ca.close();
		
		}
		return oid;
	}

	/**
	 * Hard-deletes every action row with this oid, whatever its execflag or user; an empty oid
	 * does nothing.
	 */
	public void deleteActionsByOid(String oid) {
		if (StringUtil.isNotEmpty(oid)) {
			String[] args = new String[] { oid };
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				database.execSQL("delete from user_action_record"
						+ " where oid = ?", args);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 删除笔记、提问数据，并不是数据库，只更改标记，如果没有同步过说直接删除
	 */
	public void removeActionByOid(String oid) {

		// getActionByOid returns null for rows already marked deleted or owned by another user, so
		// those are left untouched.
		if(StringUtil.isNotEmpty(oid)){
		String[] args = new String[] { oid };
		ReadAction action = getActionByOid(oid);
		if (action == null) return;
		String sql = "";
		// count holds issyncs from getActionByOid. A row never synced is deleted at once; a synced
		// one is marked EXEC_FLAG_DELETED and reset to STATUS_NONE so getUnsyncedActions hands out
		// the deletion, and deleteSyncedActions can purge it once updateActionRecord marks it
		// synced.
		boolean neverSynced = action.count == ReadAction.STATUS_NONE;
		if(neverSynced){
			sql = "DELETE FROM user_action_record where oid = ?";
		}else{
			sql = "UPDATE user_action_record" + 
					" SET execflag = " + ReadAction.EXEC_FLAG_DELETED + ",issyncs = " + ReadAction.STATUS_NONE + " where oid = ?";
		}
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, args);

		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		}

	/**
	 * 删除笔记中引用的图片，并把笔记标记为已删除、未同步
	 * 
	 * @param noteId
	 *            （笔记的id）
	 */
	public void removeNotesByActionId(String noteId) {
		// The parameter is matched against note_id. Image files referenced in the note content are
		// deleted from disk first, then the note row is soft-deleted and set unsynced so
		// getUnsyncedNotes reports it. The update runs even when getNoteById found nothing.
		if (StringUtil.isNotEmpty(noteId)) {
			ReadAction note = getNoteById(noteId);
			if (note != null) {
				ArrayList<String> al = new ArrayList<String>();
				// Each ResourceInfo returned for the note text is treated as a file path; only
				// paths that exist are deleted, so entries whose files are already gone are
				// skipped.
				List<ResourceInfo> list = MixedEditText.parseResources(note.noteContent, al);
				if (list != null && !list.isEmpty()) {
					for (ResourceInfo info : list) {
						if (ScreenUtil.fileExists(info.url)) {
							FileUtil.deleteFile(info.url);
						}
					}
				}
			}

			String[] args = new String[] { noteId };
			String sql = "UPDATE user_note SET execflag = "
					+ ReadAction.EXEC_FLAG_DELETED + ",issyncs = "+ReadAction.STATUS_NONE+" where note_id = ?";
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				database.execSQL(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除笔记；deleteCount 为0或该记录下已没有笔记时，同时删除对应的动作记录
	 * @param noteId
	 * @param oid
	 * @param deleteCount
	 */
	public void deleteAllNotesOfAction(final String noteId, String oid, int deleteCount) {
		// Unlike removeNotesByActionId this hard-deletes the note row, so nothing is left for
		// sync. Images referenced by the note are removed first, because once the row is gone
		// getNoteById can no longer return its content.
		if (StringUtil.isNotEmpty(noteId) && !noteId.equalsIgnoreCase("")) {
			// 在删除note表之前，把对应笔记内容区里面的图片删除。
			ReadAction note = getNoteById(noteId);
			if (note != null) {
				ArrayList<String> al = new ArrayList<String>();
				List<ResourceInfo> list = MixedEditText.parseResources(note.noteContent, al);
				if (list != null && !list.isEmpty()) {
					for (ResourceInfo info : list) {
						if (ScreenUtil.fileExists(info.url)) {
							FileUtil.deleteFile(info.url);
						}
					}
				}
			}
			String[] args = new String[] { noteId };
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				database.execSQL("delete from user_note"
						+ " where note_id = ?", args);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// With deleteCount 0 the action rows for oid are deleted at once; otherwise they are
			// deleted only when getNotesByActionOid finds no notes left for that oid. A null or
			// empty oid makes deleteActionsByOid do nothing.
			if(deleteCount == 0){
				deleteActionsByOid(oid);
			}else{
				ArrayList<Note> notes = getNotesByActionOid(oid);
				if(deleteCount == 0 || (notes!=null && notes.size()==0)){
					deleteActionsByOid(oid);
				}
			}
		}
	}

	/**
	 * Returns the range string of the first live action with this oid, for any user; null for an
	 * empty oid, no match or a failed query.
	 */
	public String getJsonTextByOid(String oid) {
		String jsonText = null;

		if (StringUtil.isNotEmpty(oid)) {
			String[] args = new String[] { oid };
			String sql = "select json_text from user_action_record"
					+ " where oid = ? and execflag <> "
					+ ReadAction.EXEC_FLAG_DELETED + "";

			Cursor ca;
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				ca = database.rawQuery(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
				return jsonText;
			}
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				jsonText = ca.getString(0);
			}
			ca.close();
		}
		return jsonText;
	}

	/**
	 * Returns a ReadAction with only book, page, chapter, section, pid, piece and the parsed range
	 * filled, from the first live matching row; null when oid is empty or nothing matches. The
	 * json_text parsing here sits outside the try, so a malformed value propagates to the caller.
	 */
	public ReadAction getActionByUserAndOid(String userId, String oid) {
		ReadAction readAction = null;

		if (StringUtil.isNotEmpty(oid)) {
			String[] args = new String[] { userId, oid };
			String sql = "select * from user_action_record"
					+ " where user_id = ? and oid = ? and execflag <> "
					+ ReadAction.EXEC_FLAG_DELETED + ";";
			Cursor ca;
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				ca = database.rawQuery(sql, args);
			} catch (Exception e) {
				e.printStackTrace();
				return readAction;
			}
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				readAction = new ReadAction();
				readAction.bookId = ca
						.getString(ca.getColumnIndex("book_id"));
				readAction.htmlIndex = ca.getInt(ca
						.getColumnIndex("page_index"));
				readAction.chapterId = ca.getString(ca
						.getColumnIndex("chapter_id"));
				readAction.sectionId = ca.getString(ca
						.getColumnIndex("section_id"));
				readAction.jsonText = ca.getString(ca
						.getColumnIndex("json_text"));
				readAction.productId = ca.getString(ca
						.getColumnIndex("pid"));
				String[] ps = readAction.jsonText.split(";");
				String[] start = ps[0].split(":");
				String[] end = ps[1].split(":");
				readAction.startLabel = start[0];
				readAction.startOffSet = Integer.parseInt(start[1]);
				readAction.endLabel = end[0];
				readAction.endOffSet = Integer.parseInt(end[1]);

				readAction.pieceId = ca.getString(ca
						.getColumnIndex("piece_id"));
				readAction.pieceName = ca.getString(ca
						.getColumnIndex("piece_name"));
			}
			ca.close();

		}
		return readAction;
	}

	/**
	 * Lists the live notes of one chapter, joined to their type-4 action rows and ordered by page,
	 * then newest note first. Because the WHERE clause tests user_action_record columns, notes
	 * without a matching action row drop out despite the left join. Returns an empty list for an
	 * empty bookId or on error.
	 */
	public List<ContentRecord> getNoteItemsByChapter(String userId,
			String chapterId, String bookId) {
		List<ContentRecord> result = new ArrayList<ContentRecord>();
		Cursor ca = null;
		try {
			if (StringUtil.isNotEmpty(bookId)) {
				String[] args = new String[] { userId, bookId, chapterId,
						"4" };

				String sql = "select user_action_record.json_text, user_action_record.chapter_name, user_action_record.page_index, user_note.note_content,"
				+ "user_note.submit_date ,user_action_record.oid,user_action_record.content,user_note.note_id,user_note.issyncs from user_note"
				+ " left join user_action_record"
				+ " on user_action_record.oid=user_note.oid"
				+ " where user_action_record.user_id = ? and user_action_record.book_id = ? and user_action_record.chapter_id = ? and user_action_record.type = ? and user_note.execflag <> "
				+ ReadAction.EXEC_FLAG_DELETED
				+ " order by user_action_record.page_index , user_note.submit_date desc";
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					do {
						// Columns are read by position, so these indexes must follow the select
						// list: 0 json_text to id, 1 chapter_name to source, 2 page_index to
						// version, 3 note_content to extra, 4 submit_date to category, 5 oid to
						// summary, 6 action content to content, 7 note_id to title and 8 issyncs
						// to order. author is the chapterId argument.
						ContentRecord cr = new ContentRecord();
						cr.author = chapterId;
						cr.source = ca.getString(1);
						cr.id = ca.getString(0);
						cr.category = ca.getString(4);
						cr.extra = ca.getString(3);
						cr.version = ca.getString(2);
						cr.summary = ca.getString(5);
						cr.type = 4;
						cr.content = ca.getString(6);
						cr.title = ca.getString(7);
						cr.order = ca.getInt(8);
						result.add(cr);
					} while (ca.moveToNext());
				}
			}
		} catch (Exception e) {
			Log.d("sql", e.toString());
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return result;
	}

	public ArrayList<Note> getNotesByActionOid(String oid) {
		ArrayList<Note> result = new ArrayList<Note>();
		Cursor ca = null;
		try {
			// The user_id placeholder is filled from PageExtra.getUserId(). The action's execflag
			// decides whether it is excluded, not the note's. This returns an empty list when
			// nothing matches or on error.
			String[] args = new String[] { PageExtra.getUserId(), oid,
					"4" };
			String sql = "select user_action_record.json_text, user_action_record.chapter_name, user_action_record.page_index, user_note.note_content,"
					+ "user_note.submit_date ,user_action_record.oid,user_action_record.content ,user_note.note_id from user_note"
					+ " left join user_action_record"
					+ " on user_action_record.oid=user_note.oid"
					+ " where user_action_record.user_id = ? and user_action_record.oid = ?  and user_action_record.type = ? and user_action_record.execflag <> "
					+ ReadAction.EXEC_FLAG_DELETED
					+ " order by user_note.submit_date desc";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database.rawQuery(sql, args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				do {
					// Positions follow this select list: json_text becomes title, page_index goes
					// to setSelectionId and the action's content is handed to parseContent.
					Note note = new Note();
					note.setChapterName(ca.getString(1));
					note.title = ca.getString(0);

					note.setSubmitDate(ca.getString(4));
					note.setNoteContent(ca.getString(3));
					note.setSelectionId(ca.getString(2));
					note.setOid(ca.getString(5));
					note.parseContent(ca.getString(6));
					note.setNoteId(ca.getString(7));
					result.add(note);
				} while (ca.moveToNext());
			}
		} catch (Exception e) {
			Log.d("sql", e.toString());
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return result;
	}

	/**
	 * Book-wide form of getNoteItemsByChapter with the same join, filter and order; exceptions are
	 * dropped without any output, leaving the list as built so far.
	 */
	public List<ContentRecord> getNoteItemsByBook(String userId, String bookId) {
		List<ContentRecord> result = new ArrayList<ContentRecord>();
		Cursor ca = null;
		try {
			if (StringUtil.isNotEmpty(bookId)) {
				String[] args = new String[] { userId, bookId,
						"4" };
				String sql = "select user_action_record.json_text, user_action_record.chapter_name, user_action_record.page_index, user_note.note_content,"
						+ "user_note.submit_date ,user_action_record.chapter_id,user_action_record.oid,user_action_record.content,user_note.note_id,user_note.issyncs from user_note"
						+ " left join user_action_record"
						+ " on user_action_record.oid=user_note.oid"
						+ " where user_action_record.user_id = ? and user_action_record.book_id = ?  and user_action_record.type = ? and user_note.execflag <> "
						+ ReadAction.EXEC_FLAG_DELETED
						+ " order by user_action_record.page_index , user_note.submit_date desc";
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();

				}

				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					do {
						// chapter_id is selected at position 5 here, so author takes it and every
						// later index is one higher than in getNoteItemsByChapter: oid 6, content
						// 7, note_id 8 and issyncs 9.
						ContentRecord cr = new ContentRecord();
						cr.author = ca.getString(5);
						cr.source = ca.getString(1);
						cr.id = ca.getString(0);
						cr.category = ca.getString(4);
						cr.extra = ca.getString(3);
						cr.version = ca.getString(2);
						cr.summary = ca.getString(6);
						cr.type = 4;
						cr.content = ca.getString(7);
						cr.title = ca.getString(8);
						cr.order = ca.getInt(9);
						result.add(cr);
					} while (ca.moveToNext());
				}
			}
		} catch (Exception e) {

		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return result;
	}

	/**
	 * Lists the live type-2 action rows of a book, ordered by page, then newest date first.
	 * Returns an empty list for an empty bookId; errors are dropped silently.
	 */
	public List<ContentRecord> getItemsOfType2ByBook(String userId, String bookId) {
		List<ContentRecord> result = new ArrayList<ContentRecord>();
		Cursor ca = null;
		try {
			if (StringUtil.isNotEmpty(bookId)) {

				String[] args = new String[] { userId, bookId,
						"2" };
				String sql = "select json_text, chapter_name, page_index, content,"
						+ "date ,chapter_id ,oid ,type from user_action_record"
						+ " where user_id = ? and book_id = ? and type = ? and execflag <> "
						+ ReadAction.EXEC_FLAG_DELETED
						+ " order by page_index , date desc";
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();

				}
				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					do {
						ContentRecord cr = new ContentRecord();
						cr.author = ca.getString(5);
						cr.source = ca.getString(1);
						cr.id = ca.getString(0);
						cr.category = ca.getString(4);
						// splitContent takes no argument and is called only after content has been
						// assigned.
						cr.content = ca.getString(3);
						cr.splitContent();
						cr.version = ca.getString(2);
						cr.summary = ca.getString(6);
						cr.type = ca.getInt(7);
						result.add(cr);
					} while (ca.moveToNext());
				}
			}
		} catch (Exception e) {

		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return result;
	}

	/**
	 * Chapter-limited form of getItemsOfType2ByBook. chapter_id is not selected, so author is the
	 * chapterId argument and oid and type sit at positions 5 and 6.
	 */
	public List<ContentRecord> getItemsOfType2ByChapter(String userId,
			String chapterId, String bookId) {
		List<ContentRecord> result = new ArrayList<ContentRecord>();
		Cursor ca = null;
		try {
			if (StringUtil.isNotEmpty(bookId)) {

				String[] args = new String[] { userId, bookId, chapterId,
						"2" };
				String sql = "select json_text, chapter_name, page_index, content,"
						+ "date ,oid ,type from user_action_record"
						+ " where user_id = ? and book_id = ? and chapter_id = ? and type = ? and execflag <> "
						+ ReadAction.EXEC_FLAG_DELETED
						+ " order by page_index , date desc";
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();

				}
				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					do {
						ContentRecord cr = new ContentRecord();
						cr.author = chapterId;
						cr.source = ca.getString(1);
						cr.id = ca.getString(0);
						cr.category = ca.getString(4);
						cr.content = ca.getString(3);
						cr.splitContent();
						cr.version = ca.getString(2);
						cr.summary = ca.getString(5);
						cr.type = ca.getInt(6);
						result.add(cr);
					} while (ca.moveToNext());
				}
			}
		} catch (Exception e) {

		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return result;
	}

	/**
	 * Same query and column positions as getItemsOfType2ByBook, for type 3 rows.
	 */
	public List<ContentRecord> getItemsOfType3ByBook(String userId, String bookId) {
		List<ContentRecord> result = new ArrayList<ContentRecord>();
		Cursor ca = null;
		try {
			if (StringUtil.isNotEmpty(bookId)) {
				String[] args = new String[] { userId, bookId,
						"3" };
				String sql = "select json_text, chapter_name, page_index, content,"
						+ "date ,chapter_id ,oid ,type from user_action_record"
						+ " where user_id = ? and book_id = ? and type = ? and execflag <> "
						+ ReadAction.EXEC_FLAG_DELETED
						+ " order by page_index , date desc";
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();

				}
				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					do {
						ContentRecord cr = new ContentRecord();
						cr.author = ca.getString(5);
						cr.source = ca.getString(1);
						cr.id = ca.getString(0);
						cr.category = ca.getString(4);
						cr.content = ca.getString(3);
						cr.splitContent();
						cr.version = ca.getString(2);
						cr.summary = ca.getString(6);
						cr.type = ca.getInt(7);
						result.add(cr);
					} while (ca.moveToNext());
				}
			}
		} catch (Exception e) {

		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return result;
	}

	/**
	 * Same query and column positions as getItemsOfType2ByChapter, for type 3 rows.
	 */
	public List<ContentRecord> getItemsOfType3ByChapter(String userId,
			String chapterId, String bookId) {
		List<ContentRecord> result = new ArrayList<ContentRecord>();
		Cursor ca = null;
		try {
			if (StringUtil.isNotEmpty(bookId)) {
				String[] args = new String[] { userId, bookId, chapterId,
						"3" };
				String sql = "select json_text, chapter_name, page_index, content,"
						+ "date ,oid ,type from user_action_record"
						+ " where user_id = ? and book_id = ? and chapter_id = ? and type = ? and execflag <> "
						+ ReadAction.EXEC_FLAG_DELETED
						+ " order by page_index , date desc";
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();

				}
				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					do {
						ContentRecord cr = new ContentRecord();
						cr.author = chapterId;
						cr.source = ca.getString(1);
						cr.id = ca.getString(0);
						cr.category = ca.getString(4);
						cr.content = ca.getString(3);
						cr.splitContent();
						cr.version = ca.getString(2);
						cr.summary = ca.getString(5);
						cr.type = ca.getInt(6);
						result.add(cr);
					} while (ca.moveToNext());
				}
			}
		} catch (Exception e) {

		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return result;
	}

	/**
	 * Reads the widths JSON stored for a book and text size and maps each entry's id to its width.
	 * For [{"id":"p1","width":320},{"id":"p2","width":280}] the result is {p1=320, p2=280}, and a
	 * repeated id keeps the later width. An empty argument or a missing row gives an empty map.
	 */
	public Map<String, Integer> getPageWidths(String bookId, String textsize) {
		Map<String, Integer> pWidths = new HashMap<String, Integer>();
		Cursor ca = null;
		try {
			String str = null;
			if (StringUtil.isNotEmpty(bookId) && StringUtil.isNotEmpty(textsize)) {
				String[] args = new String[] { bookId, textsize };
				String sql = "select widths from book_pageInfo"
						+ " where book_id = ? and text_size = ?";
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					str = ca.getString(0);
				}
			}
			if (str != null) {
				try {
					JSONArray array = new JSONArray(str);
					int size = array == null ? 0 : array.length();
					for (int i = 0; i < size; i++) {
						// Each element must be an object with a string "id" and an integer
						// "width"; a missing key throws JSONException, which stops the loop and
						// keeps the entries already added.
						pWidths.put(((JSONObject) array.get(i)).getString("id"),
								((JSONObject) array.get(i)).getInt("width"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {

		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return pWidths;
	}

	/**
	 * Keeps one position row per user and book by deleting the old row before inserting the new
	 * one. The two statements run separately, outside a transaction.
	 */
	public void saveReadPosition(String userId, String bookId, int htmlIndex,
			String pid, String progress) {
		try {
			Object[] args = new Object[] { userId, bookId };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("delete from read_position_record"
					+ " where user_id = ? and book_id = ? ", args);
			Object[] insertArgs = new Object[] { userId, bookId, pid, htmlIndex,
					progress };
			database.execSQL("insert into read_position_record"
					+ " (user_id,book_id,pid,html_index,progress) values"
					+ " (?,?,?,?,?)", insertArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns html_index as an Integer and pid and progress as strings under those keys. The map
	 * is empty when either id is null, no row exists or the query fails, so callers must check for
	 * missing keys.
	 */
	public Map<String, Object> getReadPosition(String userId, String bookId) {
		Map<String, Object> record = new HashMap<String, Object>();
		Cursor ca = null;
		try {
			if (userId != null && bookId != null) {
				String[] args = new String[] { userId, bookId };
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				String sql = "select * from read_position_record"
						+ " where user_id = ? and book_id = ?";
				ca = database.rawQuery(sql, args);
				if (ca.getCount() > 0 && ca.moveToFirst()) {
					record.put("html_index",
							ca.getInt(ca.getColumnIndex("html_index")));
					record.put("pid", ca.getString(ca.getColumnIndex("pid")));
					record.put("progress",
							ca.getString(ca.getColumnIndex("progress")));
				}

			}
		} catch (Exception e) {
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return record;
	}

	/**
	 * Maps each of the user's book_ids to its progress string. saveReadPosition keeps one row per
	 * book, so each key appears once. Returns an empty map for a null userId.
	 */
	public HashMap<String, String> getProgressByBook(String userId) {
		HashMap<String, String> progresses = new HashMap<String, String>();
		Cursor ca = null;
		try {
			if (userId != null) {
				String[] args = new String[] { userId };
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				String sql = "select book_id, progress from read_position_record"
						+ " where user_id = ?";

				ca = database.rawQuery(sql, args);

				if (ca != null && ca.moveToFirst()) {
					do {
						progresses.put(ca.getString(0), ca.getString(1));
					} while (ca.moveToNext());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return progresses;
	}

	/*
	 * ==================================================================
	 * ================== 书签信息
	 * ==================================================================
	 * =========
	 */
	public void saveBookmark(Bookmark bookMark) {
		// Inserts the bookmark unless one already exists with the same uid, book_id, pid and
		// html_index; the early return still closes the cursor through finally. syncStatus and
		// execFlag are stored as given.
		Cursor ca = null;
		try {
			String[] args = new String[] { bookMark.getUid(), bookMark.getBookId(),
					bookMark.getPid(), bookMark.getHtmlIndex() + "" };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database
					.rawQuery(
							"select * from bookmark"
									+ " where uid = ? and book_id = ? and pid = ? and html_index = ?",
							args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				return;
			} else {
				// Order must match the column list: getProgress fills progress, actionId goes to
				// action_id, syncStatus to issyncs, execFlag to execflag and innerId to
				// ebookinner_id.
				Object[] arg = new Object[] {
						bookMark.markId,
						bookMark.getBookId(),
						bookMark.getHtmlIndex(),
						bookMark.getPid(),
						bookMark.getContent(),
						bookMark.getDate(),
						bookMark.getUid(),
						bookMark.getProgress(),
						bookMark.pieceId, bookMark.chapterId, bookMark.sectionId, 
						bookMark.actionId, bookMark.syncStatus, bookMark.execFlag, bookMark.innerId };
				database.execSQL("insert into bookmark"
						+ " (mark_id,book_id,html_index,pid,content,date,uid,progress," 
						+"piece_id,chapter_id,section_id,action_id ,issyncs ,execflag ,ebookinner_id)" + " values "
						+"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", arg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
	}
	/**
	 * 由阅读记录添加书签，已存在则不重复添加
	 * @param action
	 */
	public void insertBookmark(ReadAction action) {
		// Adds a bookmark built from a read action and does nothing for a negative htmlIndex. The
		// duplicate check matches pid plus the piece, chapter and section ids, not html_index as
		// saveBookmark does.
		Cursor ca = null;
		try {
			if (action.htmlIndex<0) {
				return;
			}
			// The pid key is "startLabel:startOffSet", for example "p7:15", the same form
			// getUnsyncedBookmarks splits on ":". Appending "" turns a null pieceId, chapterId or
			// sectionId into the text "null".
			String[] args = new String[] { action.userId, action.bookId,
					action.startLabel + ":" + action.startOffSet,
					action.pieceId + "", action.chapterId + "", action.sectionId + "" };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database
					.rawQuery(
							"select * from bookmark"
									+ " where uid = ? and book_id = ? and pid = ? and piece_id = ?"
									+ "and chapter_id = ?" + "and section_id = ?",
							args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				return;
			} else {
				if(StringUtil.isEmpty(action.date)){
					// A missing date is filled with the current time, formatted as "yyyy-MM-dd
					// HH:mm" in the default time zone.
					action.date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
				}
				// mark_id takes the action's oid, content its noteContent, progress its updateTime
				// and action_id its deleteFlag. issyncs is fixed at STATUS_SYNCED, so
				// getUnsyncedBookmarks does not return this row.
				Object[] arg = new Object[] {
						action.oid,
						action.bookId,
						action.htmlIndex,
						action.startLabel + ":" + action.startOffSet,
						action.noteContent,
						action.date,
						action.userId,
						action.updateTime,
						action.pieceId, 
						action.chapterId, 
						action.sectionId, 
						action.deleteFlag, 
						ReadAction.STATUS_SYNCED, 
						action.index, 
						action.createTime};
				database.execSQL("insert into bookmark"
						+ " (mark_id,book_id,html_index,pid,content,date,uid,progress," 
						+"piece_id,chapter_id,section_id,action_id ,issyncs ,execflag ,ebookinner_id)" + " values "
						+"(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", arg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
	}

	/**
	 * 删除指定书中对应actionId的书签
	 * @param action
	 */
	public void deleteBookmarkByActionId(ReadAction action) {
		// action.deleteFlag supplies the action_id to match. Every matching row is removed,
		// including rows already marked deleted.
		try {
			// The uid placeholder is filled from PageExtra.getUserId(). This is a hard delete, so
			// nothing is synced.
			Object[] args = new Object[] { PageExtra.getUserId(), action.bookId,
					action.deleteFlag };
			String sql = "delete from bookmark where " + 
			 "uid = ? and book_id = ? and action_id = ?"; 
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Hard-deletes by the same four fields saveBookmark uses for its duplicate check, leaving no
	 * row for sync to report.
	 */
	public void deleteBookmark(Bookmark bookMark) {
		try {
			String[] args = new String[] { bookMark.getUid(), bookMark.getBookId(),
					bookMark.getPid(), bookMark.getHtmlIndex() + "" };
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(
					"delete from bookmark"
							+ " where uid = ? and book_id = ? and pid = ? and html_index = ?",
					args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 标记该书签已删除，未同步过的直接删除
	 */
	public void markBookmarkDeleted(Bookmark bookMark) {
		// A null bookmark does nothing. One without markId cannot be found by mark_id, so it is
		// removed by uid, book, pid and page instead.
		if(bookMark  == null){
			return;
		}
		Cursor ca = null;
		try {
			if(StringUtil.isEmpty(bookMark.markId)){
				deleteBookmark(bookMark);
				return;
			}
			String[] args = new String[] { bookMark.markId };
			String sql = "select * from bookmark" 
					+ " where mark_id = ?  and issyncs = " + ReadAction.STATUS_NONE + ";";
			if (database == null || !database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database.rawQuery(sql, args);
			
			// A row still at STATUS_NONE was never synced, so it is deleted. Otherwise the row is
			// marked EXEC_FLAG_DELETED and set back to STATUS_NONE so getUnsyncedBookmarks carries
			// the deletion. When no row has this mark_id, the UPDATE changes nothing.
			sql = ca.getCount() > 0 ? 
					"DELETE FROM bookmark where mark_id = ?" 
				 : "UPDATE bookmark SET execflag = " + ReadAction.EXEC_FLAG_DELETED 
				 	+ ",issyncs = " + ReadAction.STATUS_NONE + " where mark_id = ?";
			database.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			if(ca != null)
			ca.close();
		}
	}

	/**
	 * Removes the bookmark for each semicolon-separated pid on a page and never adds one.
	 * "a:1;b:2" handles "a:1" and then "b:2", each under the same hard-or-soft rule as
	 * markBookmarkDeleted. Returns false if any statement throws, and the pids before it stay
	 * processed.
	 */
	public boolean toggleBookmarks(String userId, String bookId, int htmlIndex,
			String pids) {
		Cursor ca = null;
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] ps = pids.split(";");
			for (int i = 0; i < ps.length; i++) {
				String[] args = new String[] { userId, bookId, ps[i],
						htmlIndex + "" };
				String sql = "select * from bookmark" + 
						" where uid = ? and book_id = ? and pid = ? and html_index = ?" +
						" and issyncs = " + ReadAction.STATUS_NONE + ";";
				ca = database.rawQuery(sql, args);
				// 根据是否有未提交的记录确定是否进行删除操作
				String updateSql = ca.getCount() > 0 ? 
						"DELETE FROM bookmark where uid = ? and book_id = ? and pid = ? and html_index = ?" 
					 : "UPDATE bookmark SET execflag = " + ReadAction.EXEC_FLAG_DELETED 
					 	+ ",issyncs = " + ReadAction.STATUS_NONE + " where uid = ? and book_id = ? and pid = ? and html_index =  ?";
				database.execSQL(updateSql, args);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}finally{
			ca.close();
		}
		return true;
	}

	/**
	 * Returns the live bookmarks with a non-negative page index, by page, then newest first. Only
	 * the fields set below are filled. The list is empty when nothing matches or on error.
	 */
	public List<Bookmark> getBookmarks(String userId, String bookId) {
		List<Bookmark> bookmarks = new ArrayList<Bookmark>();
		Cursor ca = null;
		try {
			String[] args = new String[] { userId, bookId };
			String sql = "select * from bookmark"
					+ " where uid = ? and book_id = ? and html_index >= 0 and execflag <> "+ReadAction.EXEC_FLAG_DELETED+" order by html_index , date desc";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database.rawQuery(sql, args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				do {
					Bookmark bookMark = new Bookmark();
					bookMark.setBookId(ca.getString(ca.getColumnIndex("book_id")));
					bookMark.setHtmlIndex(ca.getInt(ca.getColumnIndex("html_index")));
					bookMark.setPid(ca.getString(ca.getColumnIndex("pid")));
					bookMark.setContent(ca.getString(ca.getColumnIndex("content")));
					bookMark.setDate(ca.getString(ca.getColumnIndex("date")));
					bookMark.setUid(ca.getString(ca.getColumnIndex("uid")));
					bookMark.setProgress(ca.getString(ca.getColumnIndex("progress")));
					
					bookMark.markId = ca.getString(ca.getColumnIndex("mark_id"));
					bookMark.chapterId = ca.getString(ca.getColumnIndex("chapter_id"));
					
					bookmarks.add(bookMark);
				} while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return bookmarks;
	}
	
	public List<ReadAction> getUnsyncedBookmarks(String bookId) {
		// Converts the user's unsynced bookmark rows for a book, soft-deleted ones included, into
		// ReadAction objects of type 1. Returns null, not an empty list, when there are none.
		List<ReadAction> bookmarks = null;
		Cursor ca = null;
		try {
			String[] args = new String[] { PageExtra.getUserId(), bookId };
			String sql = "select * from bookmark" + 
					" where uid = ? and book_id = ? and issyncs = " + ReadAction.STATUS_NONE + ";";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database.rawQuery(sql, args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				bookmarks = new ArrayList<ReadAction>();
				do {
					ReadAction bookMark = new ReadAction();
					// mark_id goes into oid, which updateBookmarkRecord later uses as its key.
					bookMark.oid = ca.getString(ca.getColumnIndex("mark_id"));
					bookMark.bookId = ca.getString(ca.getColumnIndex("book_id"));
					String pid = ca.getString(ca.getColumnIndex("pid"));
					// pid "p7:15" gives startLabel "p7", startOffSet 15 and productId "p7". A pid
					// without ":" throws, and the rows read before it are returned.
					String[] ps = pid.split(":");
					bookMark.startLabel = ps[0];
					bookMark.startOffSet = Integer.valueOf(ps[1]);
					bookMark.productId = ps[0];
					bookMark.noteContent = ca.getString(ca.getColumnIndex("content"));
					bookMark.date = ca.getString(ca.getColumnIndex("date"));
					bookMark.userId = ca.getString(ca.getColumnIndex("uid"));
					bookMark.pieceId = ca.getString(ca.getColumnIndex("piece_id"));
					// chapterName receives chapter_id, as chapterId does below; no chapter name
					// column is read.
					bookMark.chapterName = ca.getString(ca.getColumnIndex("chapter_id"));
					bookMark.sectionId = ca.getString(ca.getColumnIndex("section_id"));
					bookMark.deleteFlag = ca.getString(ca.getColumnIndex("action_id"));
					
					bookMark.chapterId = ca.getString(ca.getColumnIndex("chapter_id"));
					// count, index and createTime carry issyncs, execflag and ebookinner_id, the
					// same fields updateBookmarkRecord writes back.
					bookMark.count = ca.getInt(ca.getColumnIndex("issyncs"));
					bookMark.index = ca.getInt(ca.getColumnIndex("execflag"));
					bookMark.createTime = ca.getString(ca.getColumnIndex("ebookinner_id"));
					// 类型：书签
					bookMark.type = 1;
					bookmarks.add(bookMark);
				} while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return bookmarks;
	}

	/**
	 * Returns the pids of live bookmarks on one page, newest first; an empty list when none match
	 * or on error.
	 */
	public List<String> getPidsByPage(String userId, String bookId, int htmlIndex) {
		List<String> pids = new ArrayList<String>();
		Cursor ca = null;
		try {
			String[] args = new String[] { userId, bookId, htmlIndex + "" };
			String sql = "select pid from bookmark"
					+ " where uid = ? and book_id = ? and html_index = ? and html_index >= 0 and execflag <> "+ReadAction.EXEC_FLAG_DELETED+" order by date desc";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();

			}
			ca = database.rawQuery(sql, args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				do {
					pids.add(ca.getString(0));
				} while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return pids;
	}

	/**
	 * Hard-deletes the user's bookmarks, read position and type 2 and type 3 action rows for a
	 * book. Action rows of other types, notes and questions stay. Nothing is recorded for sync.
	 */
	public void deleteAllUserData(String userId, String bookId) {
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] args = new String[] { userId, bookId };
			

			database.execSQL("delete from bookmark"
					+ " where uid = ? and book_id = ?", args);
			database.execSQL("delete from read_position_record"
					+ " where user_id = ? and book_id = ?", args);
			// These two deletes differ only in the type literal; each runs only if no earlier
			// statement threw.
			database.execSQL("delete from user_action_record"
					+ " where user_id = ? and  book_id = ? and type= 2", args);
			database.execSQL("delete from user_action_record"
					+ " where user_id = ? and book_id = ?  and type= 3", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the read position, with the same statement deleteAllUserData uses.
	 */
	public void deleteReadPosition(String userId, String bookId) {
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			String[] args = new String[] { userId, bookId };
			database.execSQL("delete from read_position_record"
					+ " where user_id = ? and book_id = ?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * ==================================================================
	 * ================== 提问信息
	 * ==================================================================
	 * =========
	 */

	public ArrayList<Faq> getFaqsByOid(String oid) {
		// Returns every question linked to an oid, oldest submit_date first, or null when there
		// are none. There is no filter by user or execflag.
		ArrayList<Faq> faqs = null;
		Cursor ca = null;
		try {
			String[] args = new String[] { oid };

			String sql = "select * from user_faq"
					+ " where oid = ? order by submit_date";
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			ca = database.rawQuery(sql, args);
			if (ca.getCount() > 0 && ca.moveToFirst()) {
				faqs = new ArrayList<Faq>();
				do {
					Faq faq = new Faq();
					faq.setRowId(String.valueOf(ca.getInt(ca
							.getColumnIndex("_id"))));
					// Several columns feed setters with other names: faq_id into setBookId,
					// submit_date into setBookName, book_id into setQuestionId, book_name into
					// setIsRead and chapter_id into setFaqType. Readers of Faq objects built here
					// depend on this mapping.
					faq.setBookId(ca.getString(ca.getColumnIndex("faq_id")));
					faq.setBookName(ca.getString(ca
							.getColumnIndex("submit_date")));
					faq.setFaqContent(ca.getString(ca
							.getColumnIndex("faq_content")));
					faq.setAnswerContent(ca.getString(ca
							.getColumnIndex("answer_content")));
					faq.setAnswerDate(ca.getString(ca
							.getColumnIndex("answer_date")));
					faq.setIsAnswer(ca.getString(ca.getColumnIndex("is_answer")));
					faq.setAnswerer(ca.getString(ca.getColumnIndex("answerer")));
					faq.setQuestionId(ca.getString(ca.getColumnIndex("book_id")));
					faq.setIsRead(ca.getString(ca.getColumnIndex("book_name")));
					faq.setFaqType(ca.getString(ca.getColumnIndex("chapter_id")));
					faq.setChapterName(ca.getString(ca
							.getColumnIndex("chapter_name")));
					faq.setSectionId(ca.getString(ca
							.getColumnIndex("selection_id")));
					faq.setSectionName(ca.getString(ca
							.getColumnIndex("selection_name")));
					faq.setQuoteContent(ca.getString(ca
							.getColumnIndex("quote_content")));
					faq.setQuestionIdValue(ca.getString(ca
							.getColumnIndex("question_id")));
					faq.setIsReadFlag(ca.getString(ca.getColumnIndex("is_read")));
					faq.setFaqTypeValue(ca.getString(ca
							.getColumnIndex("faq_type")));
					faq.setIsDraft(ca.getString(ca.getColumnIndex("is_draft")));
					faq.setOid(ca.getString(ca.getColumnIndex("oid")));
					faq.setOldContent(ca.getString(ca
							.getColumnIndex("old_content")));
					faq.setIsTopic(ca.getString(ca.getColumnIndex("is_topic")));
					faq.setTopicId(ca.getString(ca.getColumnIndex("topic_id")));

					faqs.add(faq);
				} while (ca.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (ca != null) {
				ca.close();
			}
		}
		return faqs;
	}


	/**
	 * Delegates to noteDao, which uses the handle it was given at construction.
	 */
	public void insertNote(Note note) {
		noteDao.insertNote(note);
	}

	/**
	 * Moves every action row with this oid to a new page index; sync state is not changed.
	 */
	public void updatePageIndex(ReadAction action) {
		Object[] args = new Object[] { action.htmlIndex, action.oid };
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("UPDATE user_action_record"
					+ " SET page_index = ? where oid = ?", args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the note whose note_id equals label, writing noteContent, deleteFlag as action_id,
	 * count as issyncs and index as execflag, the fields getUnsyncedNotes fills.
	 */
	public void updateNote(ReadAction action) {
		Object[] args = new Object[] { action.noteContent, action.deleteFlag,action.count,action.index , action.label };
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL("update user_note"
					+ " set note_content = ?, action_id = ? ,issyncs=?,execflag=? where  note_id=? "  , args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stamps every action row with this oid as STATUS_SYNCED and stores deleteFlag, index and
	 * createTime into action_id, execFlag and ebookinner_id. A row written back with
	 * EXEC_FLAG_DELETED can then be purged by deleteSyncedActions.
	 */
	public void updateActionRecord(ReadAction action) {
		Object[] args = new Object[] { action.deleteFlag,action.index ,action.createTime , action.oid };
		String sql = "UPDATE user_action_record" 
				+ " SET action_id = ?,execFlag = ?,ebookinner_id = ?,issyncs = " + ReadAction.STATUS_SYNCED + " where oid = ?;";
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Bookmark counterpart of updateActionRecord, keyed by mark_id, which getUnsyncedBookmarks put
	 * into oid.
	 */
	public void updateBookmarkRecord(ReadAction action) {
		Object[] args = new Object[] { action.deleteFlag,action.index ,action.createTime , action.oid };
		String sql = "UPDATE bookmark" 
				+ " SET action_id = ?,execFlag = ?,ebookinner_id = ?,issyncs = " + ReadAction.STATUS_SYNCED + " where mark_id = ?;";
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Purges action rows that are both marked deleted and already synced, for all users and books.
	 */
	public void deleteSyncedActions() {
		// 笔记记录(type 4)不在此删除
		String sql = "delete from user_action_record" + " " +
				" where execflag = " + ReadAction.EXEC_FLAG_DELETED + " and issyncs = " + ReadAction.STATUS_SYNCED + " and type <>4";
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Purges bookmark rows that are both marked deleted and already synced, for all users and
	 * books.
	 */
	public void deleteSyncedBookmarks() {
		String sql = "delete from bookmark" + " " +
				" where execflag = " + ReadAction.EXEC_FLAG_DELETED + " and issyncs = " + ReadAction.STATUS_SYNCED + ";";
		try {
			if (!database.isOpen()) {
				database = DatabaseManager.getInstance().getDatabase();
			}
			database.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Saves an action and, for type 4, its note. An action without oid reuses the oid of the note
	 * whose action_id equals deleteFlag, so a re-saved note stays tied to the same action. A
	 * random UUID is made only when no such note exists.
	 */
	public void saveActionAndNote(ReadAction action) {
		
		if (!StringUtil.isNotEmpty(action.oid)) {
			String oid = getOidByActionId(action.deleteFlag);
			if (StringUtil.isNotEmpty(oid)) {
				action.oid = oid;
			} else {
				action.oid = UUID.randomUUID().toString();
			}
		}
		
		// ProgressSynchronizer receives the action only after its oid is settled, so the record it
		// handles and the note row below share that oid.
		ProgressSynchronizer ps = new ProgressSynchronizer();
		ps.syncRecord(action);
		
		// The note row with this action_id is updated first. count is the number of rows changed,
		// and a full row is inserted only when none changed.
		if(action.type == 4){
		// 存入笔记表，已存在则更新
			ContentValues row = new ContentValues();
			row.put("note_content", action.noteContent);
			row.put("oid", action.oid);
			row.put("issyncs", action.count);
			String selection = "action_id=?";
			String[] selectionArgs = new String[]{action.deleteFlag};
			int count = DatabaseOperator.getInstance().update("user_note", row, selection, selectionArgs);
			// The insert reuses the same ContentValues, so the note_content, oid and issyncs set
			// for the update stay in it. selection_name takes sourceUrl, and note_id is label, or
			// a new UUID when label is empty.
			if(count <= 0){
				row.put("book_id", action.bookId);
				row.put("book_name", action.bookName);
				row.put("chapter_id", action.chapterId);
				row.put("chapter_name", action.chapterName);
				row.put("selection_id", action.sectionId);
				row.put("selection_name", action.sourceUrl);
				row.put("submit_date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
				row.put("action_id", action.deleteFlag);
				if(StringUtil.isEmpty(action.label)){
					row.put("note_id", UUID.randomUUID().toString());
				}else{
					row.put("note_id", action.label);
				}
				DatabaseOperator.getInstance().insert("user_note",null, row);
			}
		}
	}
	
	/**
	 * 删除actionId对应的动作记录
	 */
	public void deleteActionsByActionId(String actionId) {
		if (StringUtil.isNotEmpty(actionId)) {
			// Hard-deletes every action row with this action_id; an empty id does nothing.
			String[] args = new String[] { actionId };
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				database.execSQL("delete from user_action_record"
						+ " where action_id = ?", args);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 删除actionId对应的笔记
	 * @param deleteCount 为0时同时删除动作记录，否则只在已没有笔记时删除
	 */
	public void deleteNotesByActionId(String actionId, int deleteCount) {
		if (StringUtil.isNotEmpty(actionId)) {

			// The oid is read before the notes are deleted, because getOidByActionId looks it up
			// in user_note and would find nothing afterwards; it is needed below to count the
			// notes left.
			String[] args = new String[] { actionId };
			String oid = getOidByActionId(actionId);
			try {
				if (!database.isOpen()) {
					database = DatabaseManager.getInstance().getDatabase();
				}
				database.execSQL("delete from user_note"
						+ " where action_id = ?", args);


			} catch (Exception e) {
				e.printStackTrace();
			}
			// 此act对应的笔记数量为0删除此act
			if(deleteCount == 0){
				deleteActionsByActionId(actionId);
			}else{
				// The rows are deleted by actionId here, not by oid, so they are removed by
				// action_id whenever no notes remain for the oid.
				ArrayList<Note> notes = getNotesByActionOid(oid);
				if(notes!=null && notes.size()==0){
					deleteActionsByActionId(actionId);		
				}
			}
		}
	}
}
