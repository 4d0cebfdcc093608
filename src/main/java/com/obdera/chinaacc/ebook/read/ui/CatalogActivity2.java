/*
 * initData turns the BookCatalog singleton into two parallel lists: one ReaderSettings row per
 * chapter, and a list of section rows per chapter. initViews hands both to CatalogAdapter2, and
 * initListeners uses the list view from initViews, so the three must run in that order. A click
 * looks up the row's link among the book's pages and returns that index as the result before
 * finishing.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.read.adapter.CatalogAdapter2;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.CatalogChapter;
import com.obdera.chinaacc.ebook.read.data.CatalogSection;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.ReaderSettings;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 阅读页的目录：章为组、节为子项，点击有内容的一项把它在全书页表中的位置(pageIndex)返回给阅读页
 */
public class CatalogActivity2 extends AppBaseActivity {

	private String bookId;
	private ExpandableListView catalogList;
	private List<ReaderSettings> groups = new ArrayList<ReaderSettings>();
	private List<List<ReaderSettings>> children = new ArrayList<List<ReaderSettings>>();

	@Override
	protected void initData() {
		super.initData();
		bookId = getIntent().getStringExtra("bookId");
		BookCatalog catalog = BookCatalog.getInstance();
		for (CatalogChapter chapter : catalog.chapters) {
			ReaderSettings group = row(chapter.name, chapter.link, chapter.id, null, false);
			List<ReaderSettings> sections = new ArrayList<ReaderSettings>();
			for (CatalogSection section : chapter.sections) {
				sections.add(row(section.name, section.link, chapter.id, section.id, section.flagged));
			}
			group.setLineSpacing(2);
			groups.add(group);
			children.add(sections);
		}
	}

	/** A catalog row: title, link, chapter and section id, exercise flag; free when readable in trial. */
	private ReaderSettings row(String title, String link, String chapterId, String sectionId, boolean exercise) {
		ReaderSettings row = new ReaderSettings();
		// ReaderSettings fields carry catalog data. bookId holds the title, userId the link,
		// backgroundImage the chapter id, fontFile the section id (null for chapters), fontName
		// the book name, and showBrightness the exercise flag.
		row.setBookId(title);
		row.setUserId(link == null ? "" : link);
		row.setBackgroundImage(chapterId);
		row.setFontFile(sectionId);
		row.setFontName(BookCatalog.getInstance().name);
		row.setShowBrightness(exercise);
		int index = indexOf(link);
		// fullScreen is true only when the link matches a page and that page is hidden.
		row.setFullScreen(index >= 0 && BookCatalog.getInstance().getPages().get(index).hidden);
		return row;
	}

	private int indexOf(String link) {
		List<ChapterContent> pages = BookCatalog.getInstance().getPages();
		// A null or empty link ends the loop at once and gives -1. Otherwise the first page whose
		// contentPath equals the link wins, so a match at the sixth page gives 5.
		for (int i = 0; StringUtil.isNotEmpty(link) && i < pages.size(); i++) {
			if (link.equals(pages.get(i).contentPath)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_book_catalog);
	}

	@Override
	protected void initViews() {
		super.initViews();
		((TextView) findViewById(R.id.head_title)).setText("目录");
		// INVISIBLE rather than GONE keeps the view's space in the layout when chapters exist.
		findViewById(R.id.ll_have_no_data).setVisibility(groups.isEmpty() ? View.VISIBLE : View.INVISIBLE);
		catalogList = (ExpandableListView) findViewById(R.id.book_catalog_list);
		catalogList.setAdapter(new CatalogAdapter2(this, groups, children, bookId));
	}

	@Override
	protected void initListeners() {
		super.initListeners();
		findViewById(R.id.head_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		catalogList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// A chapter with no sections acts as a leaf, and true consumes the click so
				// nothing expands. Chapters with sections return false and expand or collapse as
				// usual.
				if (children.get(groupPosition).isEmpty()) {
					jumpTo(groups.get(groupPosition).getUserId());
					return true;
				}
				return false;
			}
		});
		catalogList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				jumpTo(children.get(groupPosition).get(childPosition).getUserId());
				return true;
			}
		});
	}

	private void jumpTo(String link) {
		int index = indexOf(link);
		// A link with no matching page leaves the screen open and sets no result.
		if (index < 0) {
			return;
		}
		Intent result = new Intent();
		result.putExtra("pageIndex", index);
		// pid "0" and offset 0 ask the reader to open the page at its start.
		result.putExtra("pid", "0");
		result.putExtra("offset", 0);
		setResult(RESULT_OK, result);
		finish();
	}
}
