/*
 * Shows the current book's notes in two lists, one for the current chapter and one for the whole
 * book, with two tabs to switch between them. Both lists are loaded through ReadRecordDao, each
 * gets its own NoteAdapter, and each adapter is wrapped in an AnimaDeleteAdapter. Tapping a note
 * reads a page id and offset from the note's id and returns them to the calling activity as the
 * result. Deleting a note from either list also removes entries with the same summary text from
 * the other list, then updates the database. The list views and noDataLayout must already be found
 * before initAdapters runs.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.read.adapter.NoteAdapter;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.ContentRecord;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaBaseAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaDeleteAdapter;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.List;

/**
 * 笔记列表
 */
public class NoteListActivity extends AppBaseActivity {
	private ListView chapterListView, allListView;
	private LinearLayout mainLayout, noDataLayout;
	/** 顶部控件 */
	private ImageView backButton, editButton;
	/** 左侧tab,右侧tab */
	private TextView chapterTab, allTab;
	/** 所有笔记和本章笔记适配器 */
	private NoteAdapter allAdapter, chapterAdapter;
	/** 当前选中的tab：1为本章，2为全部 */
	private int tabMode = 0;
	private ReadRecordDao noteDao = new ReadRecordDao();
	/**
	 * chapterNotes is null when loadChapterNotes cannot resolve the current chapter, so reads of
	 * it are null-checked.
	 */
	private List<ContentRecord> allNotes, chapterNotes;
	private ModelApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 调用父方法
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate because initAdapters uses chapterListView, allListView and
		// noDataLayout, which are only assigned in initViews.
		initAdapters();
	}

	private void closePage() {
		this.finish();
		// Called after finish to replace the default closing transition with these two animations.
		overridePendingTransition(R.anim.activity_anim, R.anim.out_to_left);
	}

	private void initAdapters() {
		allNotes = loadAllNotes();
		chapterNotes = loadChapterNotes();
		chapterAdapter = new NoteAdapter(chapterNotes, context);
		allAdapter = new NoteAdapter(allNotes, context);
		// 本章笔记适配器监听事件
		chapterAdapter.setListener(new NoteAdapter.NoteActionListener() {
			@Override
			public void onItemClick(int position) {
				String pid = null, offset = null;
				try {
					// Only the part of the id before the first ';' is used, split on ':' into page
					// id and offset, e.g. "p12:340;x" gives pid "p12" and offset "340"; if the
					// parts are missing, the exception is swallowed and both stay null.
					String note_id = chapterNotes.get(position).id.split(";")[0];
					String[] pid_offset = note_id.split(":");
					offset = pid_offset[1];
					pid = pid_offset[0];
				} catch (Exception ex) {
				}
				try {
					Intent intent = new Intent();
					// Without both values, the caller still gets RESULT_OK, but with no position
					// extras. The version field is parsed as the page index; if it is not a
					// number, the parse throws before setResult, so the page stays open.
					if (StringUtil.isNotEmpty(pid) && StringUtil.isNotEmpty(offset)) {
						intent.putExtra("pid", pid);
						intent.putExtra("pageIndex", Integer.parseInt(chapterNotes.get(position).version));
						intent.putExtra("offset", Integer.parseInt(offset));
					}
					setResult(RESULT_OK, intent);
					closePage();
				} catch (Exception ex) {
				}
			}

			@Override
			public void onDelete(int position) {
				// Ignores positions outside the chapter list.
				if (position < 0 || chapterNotes.size() <= position) {
					return;
				}
				// 删除全部笔记列表中对应的笔记
				String note_content = chapterNotes.get(position).summary;
				// Matching is by summary text, not by id, so entries in the all list with the same
				// text are removed along with this one.
				for (int i = 0; i < allNotes.size(); i++) {
					if (allNotes.get(i).summary.equals(note_content)) {
						allNotes.remove(i);
						allAdapter.removeItem(i);
					}
				}
				allAdapter.notifyDataSetChanged();
				// 删除本章列表中对应的笔记：按状态更新记录或从数据库中删除
				if (chapterNotes.get(position).order == ReadAction.STATUS_NONE) {
					noteDao.deleteAllNotesOfAction(chapterNotes.get(position).title, chapterNotes.get(position).summary, 1);
				} else {
					noteDao.removeNotesByActionId(chapterNotes.get(position).title);
				}
				// 删除本章笔记列表中对应的该笔记，刷新适配器
				chapterNotes.remove(position);
				chapterAdapter.removeItem(position);
				chapterAdapter.notifyDataSetChanged();
				// noDataLayout is shared by both tabs; here it reflects the chapter list, which is
				// the one on screen when this delete runs.
				if (chapterNotes == null || chapterNotes.size() == 0) {
					noDataLayout.setVisibility(View.VISIBLE);
				} else {
					noDataLayout.setVisibility(View.INVISIBLE);
				}
			}

			// 长按显示删除区域
			@Override
			public void onLongPress(View view, int position) {
				// Marks the row as selected and makes the given view visible, the same way as the
				// list view's long-click handler.
				chapterAdapter.markSelected(position);
				view.setVisibility(View.VISIBLE);
			}

		});
		// 全部笔记适配器的处理
		allAdapter.setListener(new NoteAdapter.NoteActionListener() {
			@Override
			public void onItemClick(int position) {
				String pid = null, offset = null;
				try {
					String note_id = allNotes.get(position).id.split(";")[0];
					String[] pid_offset = note_id.split(":");
					offset = pid_offset[1];
					pid = pid_offset[0];
				} catch (Exception ex) {
				}
				try {
					Intent intent = new Intent();
					if (StringUtil.isNotEmpty(pid) && StringUtil.isNotEmpty(offset)) {
						intent.putExtra("pid", pid);
						intent.putExtra("pageIndex", Integer.parseInt(allNotes.get(position).version));
						intent.putExtra("offset", Integer.parseInt(offset));
					}
					setResult(RESULT_OK, intent);
					closePage();
				} catch (Exception ex) {
				}
			}

			@Override
			public void onDelete(int position) {
				// 删除本章笔记列表中对应的笔记
				String note_content = allNotes.get(position).summary;
				// chapterNotes may be null when no chapter was resolved, so the loop checks it
				// before each read.
				for (int i = 0; chapterNotes != null && i < chapterNotes.size(); i++) {
					if (chapterNotes.get(i).summary.equals(note_content)) {
						chapterNotes.remove(i);
						chapterAdapter.removeItem(i);
					}
				}
				chapterAdapter.notifyDataSetChanged();
				// 删除全部列表中对应的笔记：按状态更新记录或从数据库中删除
				if (allNotes.get(position).order == ReadAction.STATUS_NONE) {
					// Same status rule as the chapter list: STATUS_NONE deletes by title and
					// summary, any other status removes by title.
					noteDao.deleteAllNotesOfAction(allNotes.get(position).title, allNotes.get(position).summary, 1);
				} else {
					noteDao.removeNotesByActionId(allNotes.get(position).title);
				}
				// 删除全部笔记列表中对应的该笔记，刷新适配器
				allNotes.remove(position);
				allAdapter.removeItem(position);
				allAdapter.notifyDataSetChanged();
				// Sets the empty-state view from the all list, which is the visible one when this
				// delete runs.
				if (allNotes == null || allNotes.size() == 0) {
					noDataLayout.setVisibility(View.VISIBLE);
				} else {
					noDataLayout.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onLongPress(View view, int position) {
				allAdapter.markSelected(position);
				view.setVisibility(View.VISIBLE);
			}
		});
		// 长按显示删除区域
		chapterListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				chapterAdapter.markSelected(position);
				// Shows the row's own delete area, found by id inside the long-pressed row.
				view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				// Returns false, so the long click is left unconsumed.
				return false;
			}
		});
		allListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				allAdapter.markSelected(position);
				view.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				return false;
			}
		});
		// The wrapper is given its list view and then installed in place of the raw adapter.
		AnimaBaseAdapter animChapter = new AnimaDeleteAdapter(chapterAdapter);
		animChapter.setListView(chapterListView);
		chapterListView.setAdapter(animChapter);
		AnimaBaseAdapter animAll = new AnimaDeleteAdapter(allAdapter);
		animAll.setListView(allListView);
		allListView.setAdapter(animAll);
		// The initial empty state follows the chapter list, because initViews shows the chapter
		// tab first.
		if (chapterNotes == null || chapterNotes.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
		}
	}

	/** 获得所有笔记 */
	private List<ContentRecord> loadAllNotes() {
		// Loads every note of the book identified by ReadActivity.bookId for the current user.
		List<ContentRecord> result = noteDao.getNoteItemsByBook(PageExtra.getUserId(), ReadActivity.bookId);
		return result;
	}

	/** 获得本章的笔记 */
	private List<ContentRecord> loadChapterNotes() {
		// Checks that the catalog has pages and the current index is within range; e.g. with 5
		// pages an index of 5 fails the size check and the method returns null.
		if (BookCatalog.getInstance().getPages() != null
				&& ReadView.getHtmlIndex() >= 0
				&& BookCatalog.getInstance().getPages().size() > ReadView.getHtmlIndex()) {
			// The chapter is identified by the baseUrl of the ChapterContent at the current index.
			List<ContentRecord> result = noteDao.getNoteItemsByChapter(
					PageExtra.getUserId(),
					((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).baseUrl,
					ReadActivity.bookId);
			return result;
		}
		return null;
	}

	/** 本章tab点击事件 */
	private void showChapterTab() {
		tabMode = 1;
		// 本章tab用浅色来显示
		chapterTab.setBackgroundResource(R.drawable.btn_read_note_left_white);
		chapterTab.setTextColor(Color.GRAY);
		// 全部tab用深色显示
		allTab.setBackgroundResource(R.drawable.btn_read_note_right_black);
		allTab.setTextColor(Color.WHITE);
		// 本章笔记列表显示，全部笔记列表隐藏
		chapterListView.setVisibility(View.VISIBLE);
		allListView.setVisibility(View.INVISIBLE);
		// 按本章笔记的编辑状态显示右侧按钮
		if (chapterAdapter != null) {
			// The right button shows the check image while the list is in edit mode and the delete
			// image otherwise.
			if (chapterAdapter.editable) {
				editButton.setBackgroundResource(R.drawable.read_btn_check);
			} else {
				editButton.setBackgroundResource(R.drawable.read_btn_delete);
			}
		}
		// The empty-state view is shared, so it is recomputed for the tab being shown.
		if (chapterNotes == null || chapterNotes.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
		}
	}

	/** 全部tab点击事件 */
	private void showAllTab() {
		tabMode = 2;
		// 全部tab浅色显示
		allTab.setBackgroundResource(R.drawable.btn_read_note_right_while);
		allTab.setTextColor(Color.GRAY);
		// 本章tab深色显示
		chapterTab.setBackgroundResource(R.drawable.btn_read_note_left_black);
		chapterTab.setTextColor(Color.WHITE);
		allListView.setVisibility(View.VISIBLE);
		chapterListView.setVisibility(View.INVISIBLE);
		if (chapterAdapter != null) {
			// Uses the all list's edit state to choose the right button image, as showChapterTab
			// does for the chapter list.
			if (allAdapter.editable) {
				editButton.setBackgroundResource(R.drawable.read_btn_check);
			} else {
				editButton.setBackgroundResource(R.drawable.read_btn_delete);
			}
		}
		if (allNotes == null || allNotes.size() == 0) {
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
		}
	}

	// 处理返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The back key is handled here and returns true, so the default back handling does not run
		// and the page closes with a result and the custom animation.
		case KeyEvent.KEYCODE_BACK:
			exitWithResult();
			return true;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exitWithResult() {
		// The empty intent with RESULT_OK is distinguished from a note tap only by the missing
		// pid, pageIndex and offset extras.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		closePage();
	}

	// 布局的初始化
	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_read_notelist);
	}

	// 各项唯一数据的初始化
	@Override
	protected void initData() {
		app = (ModelApplication) this.getApplication();
	}

	// 各项视图顶层结构的初始化
	@Override
	protected void initViews() {
		mainLayout = (LinearLayout) this.findViewById(R.id.main_lay);
		chapterListView = (ListView) this.findViewById(R.id.chapter_list);
		noDataLayout = (LinearLayout) this.findViewById(R.id.no_data_lay);
		allListView = (ListView) this.findViewById(R.id.all_list);
		backButton = (ImageView) this.findViewById(R.id.back);
		editButton = (ImageView) this.findViewById(R.id.right);
		chapterTab = (TextView) this.findViewById(R.id.chapter);
		allTab = (TextView) this.findViewById(R.id.all);
		// Runs at the end of view setup, so the chapter tab is the one shown first.
		showChapterTab();
	}

	// 各项监听事件的指定
	@Override
	protected void initListeners() {
		// Both tabs share one listener, which tells them apart by view id.
		chapterTab.setOnClickListener(tabClickListener);
		allTab.setOnClickListener(tabClickListener);
		backButton.setOnClickListener(backClickListener);
		editButton.setOnClickListener(editClickListener);
	}

	@Override
	protected void afterInit() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(tag, "onDestroy");
	}

	/** 左侧返回点击事件 */
	private View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			exitWithResult();
		}
	};

	/** 右侧编辑按钮点击事件，切换当前列表的编辑状态 */
	private View.OnClickListener editClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (tabMode == 1) {// 本章笔记时
				// The selected row is cleared before edit mode is toggled, and
				// notifyDataSetChanged redraws the rows in the new mode.
				chapterAdapter.resetSelection();
				if (chapterAdapter.editable) {
					editButton.setBackgroundResource(R.drawable.read_btn_delete);
					chapterAdapter.editable = false;
					chapterAdapter.notifyDataSetChanged();
				} else {
					editButton.setBackgroundResource(R.drawable.read_btn_check);
					chapterAdapter.editable = true;
					chapterAdapter.notifyDataSetChanged();
				}
			} else {// 全部笔记时
				allAdapter.resetSelection();
				// Toggles edit mode for the all list; the button image always changes together
				// with the editable flag.
				if (allAdapter.editable) {
					editButton.setBackgroundResource(R.drawable.read_btn_delete);
					allAdapter.editable = false;
					allAdapter.notifyDataSetChanged();
				} else {
					editButton.setBackgroundResource(R.drawable.read_btn_check);
					allAdapter.editable = true;
					allAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/** tab点击事件 */
	private View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the two tab ids are handled; any other view id does nothing.
			switch (v.getId()) {
			case R.id.chapter:
				showChapterTab();
				break;
			case R.id.all:
				showAllTab();
				break;
			}
		}
	};
}
