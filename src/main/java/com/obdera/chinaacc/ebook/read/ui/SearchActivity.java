/*
 * Searches a book's chapters for a typed keyword and lists each match with about 15 characters of
 * context on each side. Tapping a match opens ReadActivity at that chapter and offset.
 * initSearchState loads the catalog into the static chapters list. startSearch resets the state
 * and starts searchTask on a new thread; the task scans the chapter at chapterIndex into
 * pendingHits, then posts publishResults to the UI thread. publishResults either starts the next
 * chapter scan or moves pendingHits into hits and refreshes the list. chapterIndex, keyword,
 * matchPos, pendingHits and searching are shared between the UI thread and the scan thread.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.read.adapter.SearchResultAdapter;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.ChapterEntry;
import com.obdera.chinaacc.ebook.read.layout.PageElement;
import com.obdera.chinaacc.ebook.read.layout.Paragraph;
import com.obdera.chinaacc.ebook.read.layout.Line;
import com.obdera.chinaacc.ebook.read.layout.TextRun;
import com.obdera.chinaacc.ebook.read.layout.TextElement;
import com.obdera.chinaacc.ebook.read.media.DisplayUtil;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.view.xlist.XListView;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/****
 * 
 * @ClassName: SearchActivity
 * @Description: 搜索结果界面
 * 
 */
public class SearchActivity extends AppBaseActivity implements
		XListView.OnRefreshLoadListener {

	private XListView resultList;
	private Button backButton;
	private Button searchButton;
	private RelativeLayout waitView;
	private EditText searchEdit;
	private SearchResultAdapter adapter;
	/**
	 * hits backs the adapter directly; pendingHits collects matches from scan threads until
	 * publishResults copies them into hits.
	 */
	private List<ChapterEntry> hits = new ArrayList<ChapterEntry>();
	private List<ChapterEntry> pendingHits = new ArrayList<ChapterEntry>();
	private int totalCount = 0;
	/**
	 * Static, filled from the catalog in initSearchState; scans load and may clear each chapter's
	 * parsed elements in place.
	 */
	public static List<ChapterContent> chapters;
	/**
	 * Chapter the next scan reads; publishResults is the only place that advances it, and
	 * startSearch resets it to 0.
	 */
	public int chapterIndex = 0;
	private String keyword = "";
	/**
	 * Written by the scan thread; holds the last indexOf result, which is -1 once a text has no
	 * further matches.
	 */
	private int matchPos = -1;
	public BookCatalog bookIndex;
	/**
	 * The scan thread synchronizes on this string, so two scans started close together run one
	 * after the other, never at the same time.
	 */
	private String lock = "search";
	private String bookId;
	/**
	 * Set before a scan thread starts; startSearch and onLoadMore check it so no further step
	 * begins while a chapter is being scanned.
	 */
	boolean searching = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initSearchState();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SearchActivity.this.hideKeyboard();
			finish();
		}
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			startSearch();
		}
	};

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_read_seach_result);
	}

	@Override
	protected void readIntentData() {
		bookId = getIntent().getStringExtra("bookId");
	}

	@Override
	protected void afterInit() {
	}
	
	/**
	 * Needs resultList already found by initViews. The catalog path is built from ReadActivity's
	 * static buy or free directory and its book id, as dir/bookId/list.xml.
	 */
	private void initSearchState(){
		adapter = new SearchResultAdapter(hits);
		resultList.setAdapter(adapter);
		bookIndex = BookCatalog.getInstance();
		bookIndex.parseCatalog(
				(ReadActivity.isBuy ? ReadActivity.buyBookDir
						: ReadActivity.freeBookDir)
						+ "/" + ReadActivity.bookId + "/" + "list.xml"
				, bookId);
		chapters = bookIndex.getPages();
	}

	@Override
	protected void initViews() {
		backButton = (Button) findViewById(R.id.back);
		searchButton = (Button) findViewById(R.id.seach);
		waitView = (RelativeLayout)findViewById(R.id.wait);
		resultList = (XListView)findViewById(R.id.result);
		searchEdit = (EditText)findViewById(R.id.seach_edit);
		resultList.setPullRefreshEnable(false);
		resultList.setPullLoadEnable(false);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(backClickListener);
		searchButton.setOnClickListener(searchClickListener);
		resultList.setOnRefreshLoadListener(this);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(SearchActivity.this,
						ReadActivity.class);
				// The row position is shifted down by one and clamped to the hits range, so
				// positions 0 and 1 both open hits[0].
				position = position - 1 < 0 ? 0 : position - 1;
				position = position > hits.size() - 1 ? hits.size() - 1
						: position;
				String pid = hits.get(position).title;
				// pid is the match's source or tag, offset is the character position of the match
				// within its text, and pageIndex is the chapter index; the search screen then
				// closes.
				intent.putExtra("from", "search");
				intent.putExtra("offset", hits.get(position).endPage);
				intent.putExtra("pid", pid);
				intent.putExtra("pageIndex", hits.get(position).startPage);
				startActivity(intent);
				finish();
			}

		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action is consumed; other actions return false and
				// keep their default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startSearch();
					handled = true;
				}
				return handled;
			}

		});
	}

	/**
	 * Chains chapter scans until at least 20 matches are pending. Example: chapters giving 5, 8
	 * and 9 matches leave 5, then 13 pending, so scanning continues; at 22 the matches are flushed
	 * and the footer offers more. A later load-more call starts with 0 pending, so it scans the
	 * next chapter.
	 */
	private void publishResults() {
		if (pendingHits.size() < 20) {
			if (chapterIndex < chapters.size() - 1) {
				chapterIndex++;
				searchChapter(chapters.get(chapterIndex));
			} else {
				// Last chapter reached: whatever is pending is flushed, and a toast reports either
				// that everything was found or that nothing was found.
				for (ChapterEntry ce : pendingHits) {
					hits.add(ce);
				}
				pendingHits.clear();
				totalCount = hits.size();
				if (totalCount > 0) {
					Toast.makeText(SearchActivity.this, "已查找出全部数据",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SearchActivity.this, "很抱歉，没有找到相关内容哦",
							Toast.LENGTH_SHORT).show();
				}
				waitView.setVisibility(View.INVISIBLE);
				resultList.setFootViewText("共找到" + totalCount + "条结果");
				resultList.stopLoadMore();
				refreshList();
			}
		} else {
			for (ChapterEntry ce : pendingHits) {
				hits.add(ce);
			}
			pendingHits.clear();
			totalCount = hits.size();
			resultList.setFootViewText("共找到" + totalCount + "条结果" + "，点击加载更多");
			resultList.stopLoadMore();
			waitView.setVisibility(View.INVISIBLE);
			refreshList();
		}
	}

	/**
	 * The task scans whichever chapter chapterIndex points to when it runs, so chapterIndex must
	 * be set before this call.
	 */
	private void searchChapter(ChapterContent chapter) {
		searching = true;
		new Thread(searchTask).start();
	}

	Runnable searchTask = new Runnable() {

		@Override
		public void run() {

			synchronized (lock) {
				try {
					searching = true;
					// The last path segment of contentPath names the chapter file, read from
					// dir/bookId/htm/; loadLabels parses that HTML into the chapter's elements.
					String[] tempstring = chapters.get(chapterIndex).contentPath
							.split("/");
					String temp = tempstring[tempstring.length - 1];
					if (temp != null) {
						temp = DisplayUtil.readHtml(
								(ReadActivity.isBuy ? ReadActivity.buyBookDir
										: ReadActivity.freeBookDir)
										+ "/" + ReadActivity.bookId + "/"
										+ "htm/" + temp,
								ReadActivity.isBuy);
						chapters.get(chapterIndex).loadLabels(
								SearchActivity.this, temp);
					}
					if (!chapters.get(chapterIndex).isChaptersEmpty()) {
						List<PageElement> content = chapters.get(chapterIndex)
								.getChapters(context);
						for (int i = 0; i < content.size(); i++) {
							PageElement line = content.get(i);
							// Kind 0 is read as a TextElement and kind 2 as a Paragraph of lines
							// of runs; elements of any other kind are not searched.
							if (line.kind == 0) {// 文字说明
								matchPos = ((TextElement) line).text
										.indexOf(keyword);
								while (matchPos >= 0) {
									ChapterEntry ce = new ChapterEntry();
									// Snippet example: with matchPos 30, a 3-character keyword and
									// a 40-character text, it is text[15,30), the red-wrapped
									// keyword, then text[33,40), because safeSubstring cuts the
									// end at 48 down to 40.
									ce.id = safeSubstring(
											((TextElement) line).text,
											matchPos - 15 < 0 ? 0 : matchPos
													- 15, // 起始位置
											matchPos) // 结束位置
											+ "<font color=\"red\">"
											+ keyword
											+ "</font>"
											+ safeSubstring(
													((TextElement) line).text,
													matchPos + keyword.length(), // 起始位置
													matchPos + keyword.length()
															+ 15
											) // 结束位置
									;
									ce.title = line.source;
									ce.startPage = chapterIndex;
									ce.endPage = matchPos;
									ce.url = chapters.get(chapterIndex).contentName;
									ce.fileName = chapters.get(chapterIndex).coverUrl;
									pendingHits.add(ce);
									// The next search begins at matchPos+1, so overlapping
									// occurrences count: "aa" in "aaa" gives positions 0 and 1.
									matchPos = ((TextElement) line).text
											.indexOf(
													keyword,
													matchPos < 0 ? 0
															: matchPos + 1);
								}

							} else if (line.kind == 2) {// 段落
								// A failure inside one paragraph is logged and the scan moves on
								// to the next element.
								try {
									if (((Paragraph) line).lines != null) {
										for (Line ln : ((Paragraph) line).lines) {
											if (ln.segments != null) {
												for (TextRun tr : ln.segments) {
													matchPos = tr.text
															.indexOf(keyword);
													while (matchPos >= 0) {
														ChapterEntry ce = new ChapterEntry();
														// Same snippet as for text elements, but here the
														// suffix end is capped at the run's length before
														// safeSubstring is called.
														ce.id = safeSubstring(
																tr.text,
																matchPos - 15 < 0 ? 0
																		: matchPos
																				- 15, // 起始位置
																matchPos)
																+ // 结束位置
																"<font color=\"red\">"
																+ keyword
																+ "</font>"
																+ safeSubstring(
																		tr.text,
																		matchPos
																				+ keyword.length(), // 起始位置
																		matchPos
																				+ keyword.length()
																				+ 15 > tr.text
																				.length() ? tr.text
																				.length()
																				: matchPos
																						+ keyword
																								.length()
																						+ 15) // 结束位置
																;
														ce.title = tr.tag;
														ce.startPage = chapterIndex;
														ce.endPage = matchPos;
														ce.url = chapters.get(chapterIndex).contentName;
														ce.fileName = chapters.get(chapterIndex).coverUrl;
														pendingHits.add(ce);
														matchPos = tr.text
																.indexOf(
																		keyword,
																		matchPos < 0 ? 0
																				: matchPos + 1);
													}
												}
											}
										}
									}
								} catch (Exception e) {
									Logger.log(TAG, e.toString());
								}
							}

						}
						// 非当前阅读章节则释放其内容
						if (ReadView.getHtmlIndex() != chapterIndex) {
							chapters.get(chapterIndex).getChapters(context).clear();
						}
					}

					// The flag is cleared on the UI thread just before publishResults, so onLoadMore
					// can carry on from here.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							searching = false;
							publishResults();
						}

					});
				} catch (Exception e) {
					Log.d("seach", String.valueOf(e.getMessage()));
					e.printStackTrace();
					// On failure the flag is cleared and the search goes on with what was found.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							searching = false;
							publishResults();
						}

					});
				}
			}

		}

	};

	private void startSearch() {
		// The search is ignored for empty text, for the same keyword as the last search, and while
		// the wait view is visible or a chapter scan is running.
		if (chapters != null && chapters.size() > chapterIndex
				&& !searching
				&& StringUtil.isNotEmpty(searchEdit.getText().toString())
				&& !(searchEdit.getText().toString()).equals(keyword)
				&& waitView.getVisibility() != View.VISIBLE) {
			// The keyword is stored so that repeating it is ignored. The pull-load footer stays
			// off until refreshList finds results, and the wait view blocks new searches until
			// publishResults hides it.
			keyword = searchEdit.getText().toString();
			totalCount = 0;
			chapterIndex = 0;
			hits.clear();
			resultList.setPullLoadEnable(false);
			searchChapter(chapters.get(chapterIndex));
			waitView.setVisibility(View.VISIBLE);
			hideKeyboard();
		}

	}

	/**
	 * Load-more is enabled only when the adapter has rows, so an empty result shows no load-more
	 * footer.
	 */
	private void refreshList() {
		adapter.notifyDataSetChanged();
		if (adapter.getCount() > 0) {
			resultList.setPullLoadEnable(true);
		} else {
			resultList.setPullLoadEnable(false);
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Ignored while a scan is running; otherwise it resumes chaining from the current
		// chapterIndex.
		if (!searching) {

			Log.d(TAG, "onLoadMore...");
			publishResults();
		}
	}

	private void hideKeyboard() {
		// Hides the soft keyboard using the window token of the currently focused view.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * Clamps start to at least 0 and end to at most the length, and returns "" when end is not
	 * past start. For example, ("hello", -3, 10) gives "hello", and a start beyond the length
	 * gives "".
	 */
	private String safeSubstring(String originStr, int start, int end){
		String returnStr = "";
		start = start < 0 ? 0 : start;
		end = end > originStr.length() ? originStr.length() : end;
		returnStr = end > start ? originStr.substring(start, end) : "";
		return returnStr;
	}

}
