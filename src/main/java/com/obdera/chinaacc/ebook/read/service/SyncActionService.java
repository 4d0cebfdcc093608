/*
 * Syncs one book's reading data (notes, type-102 action records and bookmarks) with the server on
 * a background thread. onStartCommand takes bookId, bookName and syncTime from the intent and,
 * when bookId is non-empty and the network is up, runs a new SyncTask on its own thread. For
 * syncTime "synctime_read_out" the task only uploads the three unsynced lists. Otherwise it
 * uploads them, polls until all three done flags are set, then fetches server records page by page
 * and writes them into the local ReadRecordDao. Each done flag is set by its uploader callback, or
 * at once when the DAO returns a null list.
 */
package com.obdera.chinaacc.ebook.read.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.task.ActionNoteFetcher;
import com.obdera.chinaacc.ebook.read.task.ActionNoteUploader;
import com.obdera.chinaacc.ebook.read.media.PreferenceStore;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.List;

/**
 * 上传阅读数据到服务器
 *
 */
public class SyncActionService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, an empty bookId or no network starts nothing. The value returned is
		// whatever Service.onStartCommand returns.
		if (intent != null) {
			String bid = intent.getStringExtra("bookId");
			String bookName = intent.getStringExtra("bookName");
			String synctime = intent.getStringExtra("syncTime");
			if (StringUtil.isNotEmpty(bid)) {
				if (NetworkUtil.isNetworkAvailable(this)) {
					SyncTask task = new SyncTask(bid, bookName, synctime);
					new Thread(task).start();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds the state of one sync run. Its fields, declared at the end, are per task, so each
	 * start begins with all flags false and paging at 1..100.
	 */
	private class SyncTask implements Runnable {
		private String bookId;
		private String bookName;
		private String syncTime;

		public SyncTask(String id, String bookName, String syncTime) {
			this.bookId = id;
			this.bookName = bookName;
			this.syncTime = syncTime;
			syncDao = new ReadRecordDao();
		}

		@Override
		public void run() {
			// 退出：同步书签、笔记、标注、下划线
			if (syncTime.equals("synctime_read_out")) {
				syncLists();
			} else {
				syncAll();
			}
		}

		private ReadRecordDao syncDao;

		/**
		 * 同步所有数据（笔记、阅读记录）
		 */
		private void syncAll() {
			syncLists();
			// Checks the three flags once a second. It leaves the loop only after the note, action
			// and bookmark callbacks have fired, or after their lists came back null.
			while (true) {
				if (bookmarkDone && noteDone && markDone) {
					break;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			uploadPages();
		}

		/**
		 * The three uploads are started one after another without waiting for each other.
		 * Completion is reported only through the done flags. When the network is down, the upload
		 * is skipped and that flag is left as it was.
		 */
		private void syncLists() {
			noteList = syncDao.getUnsyncedNotes(bookId);
			if (noteList != null) {
				if (NetworkUtil.isNetworkAvailable(SyncActionService.this)) {
					if (noteSyncer == null) {
						noteSyncer = new ActionNoteUploader(
								getApplicationContext(),
								new ActionNoteUploader.ActionNoteUploadCallback() {
									@Override
									public void onActionNotesUploaded(int code,
											String errorMsg, List<ReadAction> list) {
										// Code 1 counts as success. Records whose index is
										// EXEC_FLAG_DELETED are removed locally with all notes for
										// their label and oid. The rest get STATUS_SYNCED in count
										// and are rewritten. The flag is set even when the upload
										// failed.
										if (code == 1
												&& list != null
												&& list.size() > 0) {
											for (ReadAction readAction : list) {
												if (readAction.index == ReadAction.EXEC_FLAG_DELETED) {
													// 笔记同步过程中被删除了，上传之后，要把这样的笔记直接删除掉
													syncDao.deleteAllNotesOfAction(
															readAction.label,
															readAction.oid, 1);
												} else {
													readAction.count = ReadAction.STATUS_SYNCED;
													syncDao.updateNote(readAction);
												}
											}
										}
										noteDone = true;
									}
								}, noteList);
					}
					noteSyncer.uploadActionNotes();

				}
			} else {
				noteDone = true;
			}

			bookmarkList = syncDao.getUnsyncedActions(bookId, 102);
			if (bookmarkList != null) {
				if (NetworkUtil.isNetworkAvailable(SyncActionService.this)) {
					if (bookmarkSyncer == null) {
						bookmarkSyncer = new ActionNoteUploader(
								getApplicationContext(),
								new ActionNoteUploader.ActionNoteUploadCallback() {
									@Override
									public void onActionNotesUploaded(int code,
											String errorMsg, List<ReadAction> list) {
										// Same pattern as notes, but after marking every returned
										// record synced, all synced action records are purged from
										// the DAO.
										if (code == 1
												&& list != null
												&& list.size() > 0) {
											for (ReadAction readAction : list) {
												readAction.count = ReadAction.STATUS_SYNCED;
												syncDao.updateActionRecord(readAction);
											}
											syncDao.deleteSyncedActions();
										}
										bookmarkDone = true;
									}
								}, bookmarkList);
					}
					bookmarkSyncer.uploadActionNotes();

				}
			} else {
				bookmarkDone = true;
			}
			markList = syncDao.getUnsyncedBookmarks(bookId);
			if (markList != null) {
				if (NetworkUtil.isNetworkAvailable(SyncActionService.this)) {
					if (markSyncer == null) {
						markSyncer = new ActionNoteUploader(
								getApplicationContext(),
								new ActionNoteUploader.ActionNoteUploadCallback() {
									@Override
									public void onActionNotesUploaded(int code,
											String errorMsg, List<ReadAction> list) {
										// Bookmarks follow the action pattern: mark each returned
										// record synced, then purge synced bookmarks.
										if (code == 1
												&& list != null
												&& list.size() > 0) {
											for (ReadAction readAction : list) {
												readAction.count = ReadAction.STATUS_SYNCED;
												syncDao.updateBookmarkRecord(readAction);
											}
											syncDao.deleteSyncedBookmarks();
										}
										markDone = true;
									}
								}, markList);

					}
					markSyncer.uploadActionNotes();
				}
			} else {
				markDone = true;
			}

		}

		/**
		 * 3.获取服务器端阅读信息
		 */
		private void uploadPages() {
			// The query record carries the bookId and, when one was stored, the last timestamp as
			// updateTime.
			ReadAction book = new ReadAction();
			book.bookId = bookId;
			// On each successful fetch the callback stores its errorMsg under this same key. That
			// value is sent as updateTime on the next run.
			String lastSyncTime = PreferenceStore.getInstance().getString(
					bookId + PageExtra.getUserId());// 获取保存在本地的时间戳(lastTime)
			// A missing or empty stamp leaves book.updateTime unset.
			if (StringUtil.isNotEmpty(lastSyncTime)) {
				book.updateTime = lastSyncTime;
			}
			// The fetcher is built only with the network up. Otherwise pageSyncer stays null and
			// nothing is fetched.
			if (pageSyncer == null) {
				if (NetworkUtil.isNetworkAvailable(SyncActionService.this)) {
					pageSyncer = new ActionNoteFetcher(getApplicationContext(),
							new ActionNoteFetcher.ActionNoteCallback() {
								@Override
								public void onActionNotesLoaded(int code,
										String errorMsg, List<ReadAction> list) {
									// Items are routed by type: 1 is a bookmark, and 2, 3 and 4 go
									// through saveActionAndNote. In both groups an index of 2
									// means the server deleted the item, so the local copy is
									// removed instead. Type 4 deletions use deleteFlag, and types
									// 2 and 3 use oid.
									if (code == 1) {
										if (list != null && list.size() > 0) {
											for (ReadAction item : list) {
												if (item.type == 1) {
													if (item.index == 2) {
														syncDao.deleteBookmarkByActionId(item);
													} else {
														// An htmlIndex of -1 keeps the server's updateTime.
														// Any other value replaces it with the progress text
														// that BookCatalog formats for that chapter.
														if (item.htmlIndex != -1) {
															item.updateTime = BookCatalog
																	.getInstance()
																	.formatProgress(
																			getApplicationContext(),
																			item.htmlIndex,
																			0);
														}
														syncDao.insertBookmark(item);
													}
												} else if (item.type == 3
														|| item.type == 4
														|| item.type == 2) {
													item.count = ReadAction.STATUS_SYNCED;
													item.bookName = bookName;
													if (item.index == 2) {
														if (item.type == 4) {
															syncDao.deleteNotesByActionId(
																	item.deleteFlag, 1);
														} else {
															syncDao.deleteActionsByOid(item.oid);
														}
													} else {
														syncDao.saveActionAndNote(item);
													}
												}
											}
											// A full page suggests more data. For example, range
											// 1..100 returning 100 items moves to 101..200 and
											// fetches again through the same fetcher, which calls
											// this callback again. A page shorter than 100 stops
											// the paging.
											if (list.size() >= pageSize) {
												pageStart = pageEnd + 1;
												pageEnd = pageEnd + pageSize;
												pageSyncer.setRange(pageStart, pageEnd);
												pageSyncer.fetchActionNotes();
											}
										}
										PreferenceStore.getInstance().putString(
												bookId
														+ PageExtra.getUserId(),
												errorMsg);
									} else {
										// On failure the stored timestamp is left unchanged, so
										// the next run asks from the same point.
										Logger.error("SyncActionService", "同步数据失败"
												+ ",原因：" + errorMsg);
									}
								}
							}, book, pageStart, pageEnd);
				}
				if (pageSyncer != null) {
					pageSyncer.fetchActionNotes();
				}
			}
		}

		private ActionNoteUploader noteSyncer;
		private ActionNoteUploader bookmarkSyncer;
		private ActionNoteUploader markSyncer;
		private List<ReadAction> noteList;
		private List<ReadAction> bookmarkList;
		private List<ReadAction> markList;
		private final int pageSize = 100;
		/**
		 * The first request covers 1 to 100. Only the fetch callback advances these values.
		 */
		private int pageStart = 1, pageEnd = pageSize;
		private boolean noteDone, bookmarkDone, markDone;
		private ActionNoteFetcher pageSyncer;
	}
}
