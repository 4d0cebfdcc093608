/*
 * Feeds an ExpandableListView with a two-level book catalog. Groups are volumes or chapters,
 * children are sections, and each entry is a ReaderSettings item from the parallel groups and
 * children lists. Both levels inflate the same item_read_catalog_two layout and only change which
 * of its views are visible. Colors come from refreshColors, which uses night mode or the theme
 * index read once in the constructor. Rows matching the page at ReadView.getHtmlIndex() in
 * BookCatalog are highlighted. Rows flagged by getShowBrightness() get an exercise button that
 * opens ExamExerciseAct, or ReadBuyActivity when the book isn't bought and the entry's
 * getFullScreen() flag is false.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.ReaderSettings;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.frame.util.StringUtil;

import java.util.List;

/**
 * 阅读界面的电子书目录
 */
public class CatalogAdapter2 extends BaseExpandableListAdapter {
	/**
	 * Parallel to children: children.get(i) holds the sections of groups.get(i), so both lists
	 * must have the same length and order.
	 */
	private List<ReaderSettings> groups;
	private List<List<ReaderSettings>> children;

	private String childTextColor;
	private String groupTextColor;
	
	private String dividerColor;//分隔线颜色
	private boolean nightMode;
	
	private String bookId;

	/**
	 * Index into ThemeAdapter.textColors and panelColors, so it must be valid for both arrays; it
	 * is read once here and refreshColors does not re-read it.
	 */
	private int themeIndex;

	private LayoutInflater inflater;

	private Context context;
	
	/**
	 * Queried on every bind of a row with an exercise button, to choose between the done and
	 * not-done icons.
	 */
	private ExamDao exerciseRecord;

	private Activity activity;

	/**
	 * context must be an Activity, because it is cast here and later used for
	 * startActivityForResult.
	 */
	public CatalogAdapter2(Context context, List<ReaderSettings> groups,
			List<List<ReaderSettings>> children, String bookId) {
		this.context = context;
		this.activity = (Activity) context;
		this.groups = groups;
		this.children = children;
		inflater = LayoutInflater.from(this.context);
		themeIndex = AppPreferences.getInstance().getReadTheme();
		refreshColors();
		this.bookId = bookId;
		exerciseRecord = new ExamDao();
	}

	/**
	 * Re-reads night mode and derives the three colors again: fixed greys at night, otherwise the
	 * theme colors at themeIndex. Rows already on screen keep their old colors until the list
	 * binds them again, e.g. after notifyDataSetChanged.
	 */
	public void refreshColors() {
		nightMode = AppPreferences.getInstance().isNightModel();
		if (nightMode) {
			childTextColor = "#959595";
		} else {
			childTextColor = ThemeAdapter.textColors[themeIndex];
		}
		if (nightMode) {
			groupTextColor = "#959595";
		} else {
			groupTextColor = ThemeAdapter.textColors[themeIndex];
		}
		if (nightMode) {
			dividerColor = "#464849";
		} else {
			dividerColor = ThemeAdapter.panelColors[themeIndex];
		}
	}

	/**
	 * Throws if either index is out of range; getChildView calls it repeatedly, including inside
	 * the click listener when the click happens.
	 */
	public ReaderSettings getChild(int groupPosition, int childPosition) {
		return children.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are plain positions, which matches hasStableIds() returning false.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if (convertView == null) {
			// Sections reuse the group layout, but only the type_three text, the exam button and
			// the section line are shown.
			convertView = inflater.inflate(R.layout.item_read_catalog_two, null);
			holder = new ChildHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.type_one);
			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.type_three);
			holder.sectionLayout = (LinearLayout) convertView
					.findViewById(R.id.type_two_layout);
			holder.examButton = (Button) convertView
					.findViewById(R.id.exam_able_section);
			holder.lineView = (View) convertView.findViewById(R.id.section_line);
			// The holder stored in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		// Visibility, background and text color are reset on every bind, because convertView may
		// come from another row and still carry its highlight or hidden views.
		holder.titleView.setVisibility(View.GONE);
		holder.sectionLayout.setVisibility(View.GONE);
		holder.subtitleView.setVisibility(View.VISIBLE);

		holder.subtitleView.setText(getChild(groupPosition, childPosition)
				.getBookId());
		holder.subtitleView.setBackgroundColor(0);
		holder.subtitleView.setTextColor(Color.parseColor(childTextColor));
		
		holder.lineView.setVisibility(View.VISIBLE);
		holder.lineView.setBackgroundColor(Color.parseColor(this.dividerColor));

		// Highlights the section whose getUserId() equals the contentPath of the current page. The
		// range check skips this when the index is outside the page list, e.g. an index of -1.
		if (ReadView.getHtmlIndex() >= 0
				&& ReadView.getHtmlIndex() < BookCatalog.getInstance()
						.getPages().size()
				&& getChild(groupPosition, childPosition).getUserId().equals(
						((ChapterContent) BookCatalog.getInstance().getPages()
								.get(ReadView.getHtmlIndex())).contentPath
								)) {
			holder.subtitleView.setBackgroundColor(Color.parseColor("#55AABB"));
			holder.subtitleView.setTextColor(Color.parseColor("#ffffff"));
		}

		if (getChild(groupPosition, childPosition).getShowBrightness()) {// 判断是否显示考试跳转图标
			holder.examButton.setVisibility(View.VISIBLE);
			// Night mode and themes 1 and 3 use the white icon set, and every other theme uses the
			// black one. Within each set, the _do icon marks a section that has an exercise record
			// for this user, book, getBackgroundImage() and getFontFile().
			if (nightMode || themeIndex == 1
					|| themeIndex == 3) {// 判断是否为夜间模式或主题1、3
				if (exerciseRecord.hasExerciseRecord(PageExtra.getUserId(),
						bookId, getChild(groupPosition, childPosition)
								.getBackgroundImage(), getChild(groupPosition,
								childPosition).getFontFile(), null, null)) {// 判断是否有做过本节的记录
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_white_icon_exercise_do);
				} else {
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_white_icon_exercise);
				}
			} else {
				if (exerciseRecord.hasExerciseRecord(PageExtra.getUserId(),
						bookId, getChild(groupPosition, childPosition)
								.getBackgroundImage(), getChild(groupPosition,
								childPosition).getFontFile(), null, null)) {// 判断是否有做过本节的记录
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_black_icon_exercise_do);
				} else {
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_black_icon_exercise);
				}
			}
			// The listener is replaced on each bind, so a recycled button acts for the row it
			// shows now, not the row it showed before.
			holder.examButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Exercises open when the static ReadActivity.isBuy is set or this section's
					// getFullScreen() is true. Otherwise the purchase screen opens for
					// ReadActivity.bookId, not this adapter's bookId field.
					if (ReadActivity.isBuy
							|| getChild(groupPosition, childPosition)
									.getFullScreen()) {
						Intent it = new Intent(context, ExamExerciseAct.class);
						it.putExtra("chapterID", getChild(groupPosition,
								childPosition).getBackgroundImage());
						it.putExtra("subjectName", getChild(groupPosition,
								childPosition).getFontName());
						it.putExtra("sectionID", getChild(groupPosition,
								childPosition).getFontFile());
						it.putExtra("sectionName", getChild(groupPosition,
								childPosition).getBookId());
						it.putExtra("ebookID", ReadActivity.bookId);
						it.putExtra("source_type", 10);
						// Request code 1 sends the result to the hosting Activity's
						// onActivityResult, not to this adapter.
						activity.startActivityForResult(it, 1);
					} else {
						Intent it = new Intent(v.getContext(),
								ReadBuyActivity.class);
						it.putExtra("bookid", ReadActivity.bookId);
						v.getContext().startActivity(it);
					}
				}
			});
		} else {
			// INVISIBLE keeps the button's space in the layout, unlike the GONE used for group
			// rows.
			holder.examButton.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null section list counts as zero children.
		return children.get(groupPosition) == null ? 0 : children.get(
				groupPosition).size();
	}

	public ReaderSettings getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null group list counts as an empty catalog.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder;
		if (convertView == null) {
			// Group rows inflate the same layout as sections and choose a volume or chapter style
			// from getLineSpacing().
			convertView = inflater.inflate(R.layout.item_read_catalog_two, null);
			holder = new GroupHolder();
			holder.titleView = (TextView) convertView
					.findViewById(R.id.type_one);
			holder.subtitleView = (TextView) convertView
					.findViewById(R.id.type_two);
			holder.layoutView = (LinearLayout) convertView
					.findViewById(R.id.type_two_layout);
			holder.countView = (TextView) convertView
					.findViewById(R.id.type_three);
			holder.volumeLine = (View) convertView.findViewById(R.id.volume_line);
			holder.chapterLine = (View) convertView.findViewById(R.id.chapter_line);
			holder.iconView = (ImageView) convertView.findViewById(R.id.group_icon);
			holder.freeView = (TextView) convertView.findViewById(R.id.chapter_free);
			holder.examButton = (Button) convertView
					.findViewById(R.id.exam_able_chapter);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		
		// Both dividers are colored even though only one is shown, so a recycled row can switch
		// style without extra work.
		holder.volumeLine.setBackgroundColor(Color.parseColor(this.dividerColor));
		holder.chapterLine.setBackgroundColor(Color.parseColor(this.dividerColor));

		// 父目录是卷
		if (groups.get(groupPosition).getLineSpacing() == 1) {// 判断父目录是卷还是章——卷
			// Volume style: only the large type_one title and the volume divider are shown.
			holder.layoutView.setVisibility(View.GONE);
			holder.countView.setVisibility(View.GONE);
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleView.setText(groups.get(groupPosition).getBookId());
			holder.titleView.setTextColor(Color.parseColor(groupTextColor));
			holder.volumeLine.setVisibility(View.VISIBLE);
			holder.chapterLine.setVisibility(View.GONE);
		}

		// 父目录是章
		if (groups.get(groupPosition).getLineSpacing() == 2) {// 判断父目录是卷还是章——章
			// Chapter style: the title goes into the type_two_layout row, with the chapter
			// divider.
			holder.titleView.setVisibility(View.GONE);
			holder.countView.setVisibility(View.GONE);
			holder.layoutView.setVisibility(View.VISIBLE);
			holder.subtitleView.setText(groups.get(groupPosition).getBookId());
			holder.subtitleView.setTextColor(Color.parseColor(childTextColor));
			holder.chapterLine.setVisibility(View.VISIBLE);
			holder.volumeLine.setVisibility(View.GONE);

			// The expand icon is hidden only when the chapter has no sections and an empty
			// getUserId(); INVISIBLE keeps its space. Otherwise it shows the packup icon when
			// expanded and the open icon when collapsed.
			if (children.get(groupPosition).size() == 0 &&
					(StringUtil.isEmpty(groups.get(groupPosition).getUserId()))) {// 判断是否有子目录

				holder.iconView.setVisibility(View.INVISIBLE);
			} else {
				holder.iconView.setVisibility(View.VISIBLE);
				if (isExpanded) {// 判断章是否展开
					holder.iconView.setImageResource(R.drawable.list_catalogue_btn_packup);
				} else {
					holder.iconView.setImageResource(R.drawable.list_catalogue_btn_open);
				}
			}
		}

		if (groups.get(groupPosition).getFullScreen()) {// 是否显示章节免费字样
			holder.freeView.setVisibility(View.VISIBLE);
		} else {
			holder.freeView.setVisibility(View.GONE);
		}
		if (groups.get(groupPosition).getShowBrightness()) { // 判断是否显示考试跳转图标
			holder.examButton.setVisibility(View.VISIBLE);
			if (nightMode
					|| themeIndex == 1
					|| themeIndex == 3) {
				// Group records are looked up by chapter alone, with the section argument left
				// null.
				if (exerciseRecord.hasExerciseRecord(PageExtra.getUserId(),
						bookId, groups.get(groupPosition).getBackgroundImage(),
						null, null, null)) {
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_white_icon_exercise_do);
				} else {
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_white_icon_exercise);
				}
			} else {
				if (exerciseRecord.hasExerciseRecord(PageExtra.getUserId(),
						bookId, groups.get(groupPosition).getBackgroundImage(),
						null, null, null)) {
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_black_icon_exercise_do);
				} else {
					holder.examButton
							.setBackgroundResource(R.drawable.list_catalogue_black_icon_exercise);
				}
			}
			holder.examButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same check as for sections, but the extras carry no sectionID, and
					// sectionName repeats getFontName().
					if (ReadActivity.isBuy
							|| groups.get(groupPosition).getFullScreen()) {
						Intent it = new Intent(context, ExamExerciseAct.class);
						it.putExtra("chapterID", groups.get(groupPosition)
								.getBackgroundImage());
						it.putExtra("subjectName", groups.get(groupPosition)
								.getFontName());
						it.putExtra("ebookID", ReadActivity.bookId);
						it.putExtra("sectionName", groups.get(groupPosition)
								.getFontName());
						it.putExtra("source_type", 10);
						activity.startActivityForResult(it, 1);
					} else {
						Intent it = new Intent(v.getContext(),
								ReadBuyActivity.class);
						it.putExtra("bookid", ReadActivity.bookId);
						v.getContext().startActivity(it);
					}
				}
			});

		} else {
			holder.examButton.setVisibility(View.GONE);
		}

		// A chapter's title turns #55AABB when any of its sections is the current page; the loop
		// stops at the first match. A chapter with no sections turns that color when its own
		// getUserId() matches. Only the text color changes here.
		if (ReadView.getHtmlIndex() >= 0
				&& ReadView.getHtmlIndex() < BookCatalog.getInstance()
						.getPages().size()) {

			for (ReaderSettings s : children.get(groupPosition)) {
				if (s.getUserId().equals(
						((ChapterContent) BookCatalog.getInstance().getPages()
								.get(ReadView.getHtmlIndex())).contentPath
						)) {
					holder.subtitleView.setTextColor(Color.parseColor("#55AABB"));
					break;
				}
			}
			// 没有子目录的单章
			if (children.get(groupPosition).size() == 0) {

				if (groups.get(groupPosition).getUserId()
						.equals(
								((ChapterContent) BookCatalog.getInstance().getPages()
										.get(ReadView.getHtmlIndex())).contentPath
										)) {
					holder.subtitleView.setTextColor(Color
							.parseColor("#55AABB"));
				}
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches a group row's views in the row's tag, so rebinding skips findViewById.
	 */
	private static class GroupHolder {
		TextView titleView;
		TextView subtitleView;
		LinearLayout layoutView;
		TextView countView;
		TextView freeView;
		View volumeLine;
		View chapterLine;
		Button examButton;
		ImageView iconView;
	}

	private static class ChildHolder {
		TextView titleView;
		TextView subtitleView;
		LinearLayout sectionLayout;
		Button examButton;
		View lineView;
	}

	/**
	 * Replaces both lists and asks the list to rebind. The two lists must line up index by index.
	 */
	public void setData(List<ReaderSettings> groups,
			List<List<ReaderSettings>> children) {
		this.groups = groups;
		this.children = children;
		this.notifyDataSetChanged();
	}
}
