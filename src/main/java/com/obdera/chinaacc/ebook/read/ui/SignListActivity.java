/*
 * Shows a reader's wave-line marks (signType 2) or highlights (signType 3), chosen by the int
 * extra "result", in two switchable lists: marks in the chapter at ReadView's current html index,
 * and all marks of ReadActivity's book. Both lists load from ReadRecordDao in initAdapters, which
 * runs after super.onCreate and needs signType, the tabs and the list views already set. Deleting
 * a mark in either list removes entries with the same summary from the other list and deletes the
 * record by that summary. Tapping a mark returns RESULT_OK with pid, pageIndex and offset; other
 * ways of closing return RESULT_OK with no extras.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.read.adapter.SignAdapter;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.ContentRecord;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaBaseAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaDeleteAdapter;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.List;

/**
 * 波浪线/高亮
 */
public class SignListActivity extends AppBaseActivity {
	private ModelApplication application;
	private LinearLayout mainLayout;// 主布局
	private LinearLayout noDataLayout;// 无数据时要显示的布局
	private TextView noDataIconView;// 无数据时要显示的图片布局
	private TextView noDataTitleView;// 无数据时要显示的提示语句
	private TextView noDataHintView;// 无数据时下面的提示语句
	private ListView chapterListView;
	private ListView allListView;
	private ImageView backButton;
	private ImageView rightButton;
	private TextView chapterTab;
	private TextView allTab;
	// 当前是哪一个Tab
	private int currentTab = 0;
	/**
	 * Whole-book marks of the current type; stays null when signType is neither 2 nor 3.
	 */
	private List<ContentRecord> allMarks;
	/**
	 * Marks of the current chapter; null when the chapter index is out of range or the type is
	 * unknown.
	 */
	private List<ContentRecord> chapterMarks;

	private SignAdapter chapterAdapter;
	private SignAdapter allAdapter;
	private ReadRecordDao dataManager = new ReadRecordDao();

	// 2 为波浪线，3 为高亮
	private int signType;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Relies on signType, both tabs, both list views and noDataLayout being set by the time
		// super.onCreate returns; otherwise it dereferences null fields.
		initAdapters();
	}

	/**
	 * 初始化listview和adaper
	 */
	private void initAdapters() {
		if (2 == signType) {
			allMarks = loadAllWaves();
			chapterMarks = loadChapterWaves();
			chapterTab.setText("\u672c\u7ae0\u6ce2\u6d6a\u7ebf");// 本章波浪线
			allTab.setText("\u5168\u90e8\u6ce2\u6d6a\u7ebf");// 全部波浪线
		} else if (3 == signType) {
			allMarks = loadAllHighlights();
			chapterMarks = loadChapterHighlights();
			chapterTab.setText("\u672c\u7ae0\u9ad8\u4eae");// 本章高亮
			allTab.setText("\u5168\u90e8\u9ad8\u4eae");// 全部高亮
		} else {
			// Any other type only shows an error toast, so both lists stay null and the tab labels
			// are left as the layout set them.
			AppUtils.showToast(this, R.drawable.tips_error,R.string.read_sign_date_error);
		}

		chapterAdapter = new SignAdapter(chapterMarks);
		allAdapter = new SignAdapter(allMarks);
		chapterAdapter.setListener(new SignAdapter.SignActionListener() {
			@Override
			public void onDelete(int pos) {
				// Ignores positions outside the chapter list.
				if (pos >= 0 && chapterMarks.size() > pos) {
					String summary = chapterMarks.get(pos).summary;
					// 更新全部标记的数据源
					int i = 0;
					// Removes whole-book entries whose summary matches the deleted chapter entry,
					// since one mark shows in both lists and summary is the key later passed to
					// removeActionByOid.
					while (i < allMarks.size()) {
						if (allMarks.get(i).summary.equals(summary)) {
							allMarks.remove(i);
							allAdapter.removeItem(i);
						}
						i++;
					}
					// 更新全部标记视图
					allAdapter.notifyDataSetChanged();
					// Reads the summary again before chapterMarks.remove(pos), which would shift a
					// different entry into pos.
					dataManager
							.removeActionByOid(chapterMarks.get(pos).summary);
					chapterMarks.remove(pos);
					chapterAdapter.removeItem(pos);
					chapterAdapter.notifyDataSetChanged();
					// Only the chapter list decides the empty layout here because this listener
					// belongs to the chapter tab.
					if (null == chapterMarks || 0 == chapterMarks.size()) {
						noDataLayout.setVisibility(View.VISIBLE);
					} else {
						noDataLayout.setVisibility(View.INVISIBLE);
					}
				}

			}

			@Override
			public void onItemClick(int pos) {
				String key = null;
				String offset = null;
				try {
					// The mark id is split at ';' and its first part at ':'; for an id "p7:120;x"
					// key is "p7" and offset is "120". A first part without ':' throws on
					// temps[1], which is caught and leaves offset null.
					String temp = chapterMarks.get(pos).id.split(";")[0];
					String[] temps = temp.split(":");
					key = temps[0];
					offset = temps[1];
				} catch (Exception e) {
				}
				Intent intent = new Intent();
				try {
					// If key or offset is missing, the result is still RESULT_OK but carries no
					// extras, the same as pressing back.
					if (StringUtil.isNotEmpty(key)
							&& StringUtil
									.isNotEmpty(offset)) {
						intent.putExtra("pid", key);
						// pageIndex comes from the record's version field; a non-numeric version
						// or offset throws before setResult, the exception is swallowed and the
						// activity stays open.
						intent.putExtra("pageIndex",
								Integer.parseInt(chapterMarks.get(pos).version));
						intent.putExtra("offset", Integer.parseInt(offset));
					}
					setResult(Activity.RESULT_OK, intent);
					closeActivity();
				} catch (Exception e) {
				}
			}

			@Override
			public void onLongPress(View v, int pos) {
				// Marks the row as selected in the adapter and reveals the view passed in by the
				// adapter.
				chapterAdapter.markSelected(pos);
				v.setVisibility(View.VISIBLE);
			}
		});

		allAdapter.setListener(new SignAdapter.SignActionListener() {

			@Override
			public void onDelete(int pos) {
				String summary = allMarks.get(pos).summary;
				// 更新本章标记的数据源
				int i = 0;
				// chapterMarks can be null when the chapter index was out of range, so the loop
				// checks it on each pass.
				while (null != chapterMarks && i < chapterMarks.size()) {
					if (chapterMarks.get(i).summary.equals(summary)) {
						chapterMarks.remove(i);
						chapterAdapter.removeItem(i);
					}
					i++;
				}
				// 更新本章标记视图
				chapterAdapter.notifyDataSetChanged();
				// Uses the summary of the entry at pos before it is removed from allMarks below.
				dataManager.removeActionByOid(allMarks.get(pos).summary);
				allMarks.remove(pos);
				allAdapter.removeItem(pos);
				allAdapter.notifyDataSetChanged();

				// Only the whole-book list decides the empty layout here because this listener
				// belongs to the whole-book tab.
				if (null == allMarks || 0 == allMarks.size()) {
					noDataLayout.setVisibility(View.VISIBLE);
				} else {
					noDataLayout.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onItemClick(int pos) {
				String key = null;
				String offset = null;
				try {
					// Same id parsing and result extras as the chapter list, applied to the
					// whole-book entry.
					String temp = allMarks.get(pos).id.split(";")[0];
					String[] temps = temp.split(":");
					key = temps[0];
					offset = temps[1];
				} catch (Exception e) {
				}
				Intent intent = new Intent();
				try {
					if (StringUtil.isNotEmpty(key)
							&& StringUtil
									.isNotEmpty(offset)) {
						intent.putExtra("pid", key);
						intent.putExtra("pageIndex",
								Integer.parseInt(allMarks.get(pos).version));
						intent.putExtra("offset", Integer.parseInt(offset));
					}
					setResult(Activity.RESULT_OK, intent);
					closeActivity();
				} catch (Exception e) {
				}
			}

			@Override
			public void onLongPress(View v, int pos) {
				allAdapter.markSelected(pos);
				v.setVisibility(View.VISIBLE);
			}

		});

		// Each SignAdapter is wrapped in an AnimaDeleteAdapter bound to its ListView, and the
		// ListView shows the wrapper rather than the SignAdapter itself.
		AnimaBaseAdapter adapter1 = new AnimaDeleteAdapter(chapterAdapter);
		adapter1.setListView(chapterListView);
		chapterListView.setAdapter(adapter1);

		AnimaBaseAdapter adapter2 = new AnimaDeleteAdapter(allAdapter);
		adapter2.setListView(allListView);
		allListView.setAdapter(adapter2);

		// 初始化没有数据显示的布局
		if (null == chapterMarks || 0 == chapterMarks.size()) {
			// The chapter tab is the one shown first, so its list decides the initial empty
			// layout.
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
		}
	}

	private OnClickListener backClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			closeWithResult();
		}
	};

	private OnClickListener rightClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// currentTab is 1 for the chapter tab and 2 for the whole-book tab; any other value
			// falls into the whole-book branch. Each press clears the selection and flips
			// editable, showing the check icon while editing and the delete icon otherwise.
			if (currentTab == 1) {
				// 重置选项
				chapterAdapter.resetSelection();
				if (chapterAdapter.editable) {
					rightButton.setBackgroundResource(R.drawable.read_btn_delete);
					chapterAdapter.editable = false;
					chapterAdapter.notifyDataSetChanged();
				} else {
					rightButton.setBackgroundResource(R.drawable.read_btn_check);
					chapterAdapter.editable = true;
					chapterAdapter.notifyDataSetChanged();
				}
			} else {
				// 重置选项
				allAdapter.resetSelection();
				if (allAdapter.editable) {
					rightButton.setBackgroundResource(R.drawable.read_btn_delete);
					allAdapter.editable = false;
					allAdapter.notifyDataSetChanged();
				} else {
					rightButton.setBackgroundResource(R.drawable.read_btn_check);
					allAdapter.editable = true;
					allAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	private OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.chapter) {
				showChapterTab();
			} else if (v.getId() == R.id.all) {
				showAllTab();
			}
		}
	};

	private void showChapterTab() {
		// Read by rightClickListener to pick which adapter to toggle.
		currentTab = 1;
		chapterTab.setBackgroundResource(R.drawable.btn_read_note_left_white);
		chapterTab.setTextColor(Color.GRAY);
		allTab.setBackgroundResource(R.drawable.btn_read_note_right_black);
		allTab.setTextColor(Color.WHITE);
		chapterListView.setVisibility(View.VISIBLE);
		allListView.setVisibility(View.INVISIBLE);
		// Adapters exist only after initAdapters, and initViews calls this method, so the check
		// skips the icon update when adapters are not yet created.
		if (null != chapterAdapter) {
			if (chapterAdapter.editable) {
				rightButton.setBackgroundResource(R.drawable.read_btn_check);
			} else {
				rightButton.setBackgroundResource(R.drawable.read_btn_delete);
			}
		}
		// 初始化没有数据显示的布局
		if (null == chapterMarks || 0 == chapterMarks.size()) {
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
		}
	}

	private void showAllTab() {
		currentTab = 2;
		allTab.setBackgroundResource(R.drawable.btn_read_note_right_while);
		allTab.setTextColor(Color.GRAY);
		chapterTab.setBackgroundResource(R.drawable.btn_read_note_left_black);
		chapterTab.setTextColor(Color.WHITE);
		allListView.setVisibility(View.VISIBLE);
		chapterListView.setVisibility(View.INVISIBLE);
		// Guards on chapterAdapter although allAdapter is used; both are created together in
		// initAdapters.
		if (null != chapterAdapter) {
			if (allAdapter.editable) {
				rightButton.setBackgroundResource(R.drawable.read_btn_check);
			} else {
				rightButton.setBackgroundResource(R.drawable.read_btn_delete);
			}
		}
		// 初始化没有数据显示的布局
		if (null == allMarks || 0 == allMarks.size()) {
			noDataLayout.setVisibility(View.VISIBLE);
		} else {
			noDataLayout.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware back key closes the same way as the back button, consuming the event.
		case KeyEvent.KEYCODE_BACK:
			closeWithResult();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 关闭Activity并返回前一个Activity结果
	 */
	private void closeWithResult() {
		// An empty intent means the caller receives RESULT_OK without pid, pageIndex or offset.
		setResult(Activity.RESULT_OK, new Intent());
		closeActivity();
	}

	/**
	 * 关闭Activity
	 */
	private void closeActivity() {
		finish();
		// The transition is set after finish so it applies to this activity's exit.
		super.overridePendingTransition(R.anim.activity_anim, R.anim.out_to_left);
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_read_signlist);
	}

	@Override
	protected void initData() {
		application = (ModelApplication) getApplication();
		// A missing extra gives 0, which matches neither 2 nor 3 and leads to the error toast in
		// initAdapters.
		signType = getIntent().getIntExtra("result", 0);
	}

	@Override
	protected void initViews() {
		// 主布局
		mainLayout = (LinearLayout) findViewById(R.id.main_lay);
		// 无数据布局
		noDataLayout = (LinearLayout) findViewById(R.id.no_data_lay);
		noDataIconView = (TextView) findViewById(R.id.no_data_icon);
		noDataTitleView = (TextView) findViewById(R.id.no_data_text1);
		noDataHintView = (TextView) findViewById(R.id.no_data_text2);

		// 设置无数据提示信息
		if (2 == signType) {
			noDataTitleView.setText("\u6682\u65e0\u6ce2\u6d6a\u7ebf");// "暂无波浪线"
			noDataHintView.setText("\u5728\u9605\u8bfb\u754c\u9762\u957f\u6309\u6587\u5b57\u53ef\u6dfb\u52a0\u6ce2\u6d6a\u7ebf");
			noDataIconView.setBackgroundResource(R.drawable.icon_none_waveline);
		} else if (3 == signType) {
			noDataTitleView.setText("\u6682\u65e0\u9ad8\u4eae");// "暂无高亮"
			noDataHintView.setText("\u5728\u9605\u8bfb\u754c\u9762\u957f\u6309\u6587\u5b57\u53ef\u6dfb\u52a0\u9ad8\u4eae");
			noDataIconView.setBackgroundResource(R.drawable.icon_none_highlight);
		}
		// Views are looked up before showChapterTab below, which styles the tabs and toggles the
		// list views.
		chapterListView = (ListView) findViewById(R.id.chapter_list);
		allListView = (ListView) findViewById(R.id.all_list);
		backButton = (ImageView) findViewById(R.id.back);
		rightButton = (ImageView) findViewById(R.id.right);
		chapterTab = (TextView) findViewById(R.id.chapter);
		allTab = (TextView) findViewById(R.id.all);
		// 显示本章
		showChapterTab();
	}

	@Override
	protected void initListeners() {
		chapterTab.setOnClickListener(tabClickListener);
		allTab.setOnClickListener(tabClickListener);
		backButton.setOnClickListener(backClickListener);
		rightButton.setOnClickListener(rightClickListener);
	}

	@Override
	protected void afterInit() {
	}

	/**
	 * 获取所有的高亮
	 * 
	 * @return
	 */
	private List<ContentRecord> loadAllHighlights() {
		// Queries type-3 records of the current user for ReadActivity.bookId.
		return dataManager.getItemsOfType3ByBook(PageExtra.getUserId(),ReadActivity.bookId);

	}

	/**
	 * 获取本章高亮
	 * 
	 * @return
	 */
	private List<ContentRecord> loadChapterHighlights() {
		// The chapter is the BookCatalog page at ReadView's html index, matched by its baseUrl; a
		// null page list or out-of-range index returns null instead of querying.
		if (BookCatalog.getInstance().getPages() != null && ReadView.getHtmlIndex() >= 0 && BookCatalog.getInstance().getPages().size() > ReadView.getHtmlIndex()) {
			return dataManager.getItemsOfType3ByChapter(
					PageExtra.getUserId(),
					((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).baseUrl,ReadActivity.bookId);
		} else {
			return null;
		}

	}

	/**
	 * 获取所有波浪线
	 * 
	 * @return
	 */
	private List<ContentRecord> loadAllWaves() {
		return dataManager.getItemsOfType2ByBook(PageExtra.getUserId(),ReadActivity.bookId);

	}

	/**
	 * 获取本章波浪线
	 * 
	 * @return
	 */
	private List<ContentRecord> loadChapterWaves() {
		// Same chapter lookup as loadChapterHighlights but through the type-2 query.
		if (BookCatalog.getInstance().getPages() != null && ReadView.getHtmlIndex() >= 0 && BookCatalog.getInstance().getPages().size() > ReadView.getHtmlIndex()) {
			return dataManager.getItemsOfType2ByChapter(
					PageExtra.getUserId(),
					((ChapterContent) BookCatalog.getInstance().getPages().get(ReadView.getHtmlIndex())).baseUrl,ReadActivity.bookId);
		} else {
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Logs under logTag after the base class has run its own teardown.
		Logger.log(logTag, "onDestroy");
	}
}
