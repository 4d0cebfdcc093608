/*
 * Shows a two-level book catalog in an expandable list. Groups come from one list, and each
 * group's children come from a parallel list at the same index. Group and child rows inflate the
 * same item layout and switch which sub-layout is visible. In both levels an exam icon opens
 * ExamExerciseAct when the reader is a member or the entry's getFullScreen() is true. Otherwise
 * the icon opens ReadBuyActivity with the ebook id and the book.
 */
package com.obdera.chinaacc.ebook.shopping.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ReadBuyActivity;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.read.data.ReaderSettings;
import com.obdera.chinaacc.ebook.shelf.model.Book;

import java.util.List;

public class CatalogExpandableAdapter extends BaseExpandableListAdapter {
	private List<ReaderSettings> groups;
	/**
	 * children must have one entry per group position. An entry may be null, which
	 * getChildrenCount treats as zero children.
	 */
	private List<List<ReaderSettings>> children;
	private LayoutInflater inflater;
	private Context context;
	private Boolean isMember;
	private String ebookId;
	private Book book;

	public CatalogExpandableAdapter(Context context,
			List<ReaderSettings> groups,
			List<List<ReaderSettings>> children, Boolean isMember,
			String ebookId, Book book) {
		super();
		this.context = context;
		this.groups = groups;
		this.children = children;
		this.inflater = LayoutInflater.from(this.context);
		// isMember is unboxed whenever a row is bound or clicked, so it must not be null.
		;
		this.isMember = isMember;
		this.ebookId = ebookId;
		this.book = book;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null child list gives zero, but the outer list must still have an index for this
		// group.
		return children.get(groupPosition) == null ? 0 : children.get(
				groupPosition).size();
	}

	public ReaderSettings findGroup(int groupPos) {
		return this.groups.get(groupPos);
	}

	public ReaderSettings findChild(int groupPos, int childPos) {
		return this.children.get(groupPos).get(childPos);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are only positions within their group, so two groups can report the same child
		// id.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder holder = null;
		if (convertView == null) {
			// The child row reuses the catalog item layout and shows only its third-level section.
			convertView = inflater.inflate(R.layout.activity_details_catalog_item, null);
			holder = new ChildViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.type_three);
			holder.examIcon = (ImageView) convertView
					.findViewById(R.id.exam_able_section);
			holder.layout = (LinearLayout)convertView
					.findViewById(R.id.type_three_layout);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// This is forced visible on every bind, because the layout the child reuses also contains
		// this section.
		holder.layout.setVisibility(View.VISIBLE);
		final ReaderSettings setting = children.get(groupPosition).get(
				childPosition);
		// The text shown as the child's title comes from getBookId().
		holder.title.setText(setting.getBookId());
		if (setting.getShowBrightness()) {
			holder.examIcon.setVisibility(View.VISIBLE);
			holder.examIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Membership or the entry's own getFullScreen() flag unlocks the exercise.
					// Otherwise the user is sent to the purchase screen for this ebook.
					if (isMember || setting.getFullScreen()) {
						Intent intent = new Intent(context,
								ExamExerciseAct.class);
						intent.putExtra("chapterID",
								setting.getBackgroundImage());
						intent.putExtra("subjectName", setting.getFontName());
						// Only the child-level launch adds a sectionID extra. The group-level
						// launch sends a chapterID without it.
						intent.putExtra("sectionID", setting.getFontFile());
						intent.putExtra("sectionName", setting.getBookId());
						intent.putExtra("ebookID", ebookId);
						intent.putExtra("source_type", 10);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(v.getContext(),
								ReadBuyActivity.class);
						intent.putExtra("bookid", ebookId);
						intent.putExtra("book", book);
						v.getContext().startActivity(intent);
					}
				}
			});
		} else {
			// INVISIBLE keeps the child row's icon space, while the group row uses GONE.
			holder.examIcon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this.findChild(groupPosition, childPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.findGroup(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null group list shows an empty catalog.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// 定义变量
		GroupViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_details_catalog_item, null);			
			holder = new GroupViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.type_one);
			holder.subtitle = (TextView) convertView
					.findViewById(R.id.type_two);
			holder.twoLayout = (LinearLayout)convertView.findViewById(R.id.type_two_layout);
			holder.threeLayout = (LinearLayout)convertView.findViewById(R.id.type_three_layout);
			holder.examIcon = (ImageView) convertView
					.findViewById(R.id.exam_able_chapter);
			holder.groupIcon = (ImageView) convertView
					.findViewById(R.id.group_icon);
			holder.freeLabel = (TextView) convertView
					.findViewById(R.id.type_two_free);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
		}
		final ReaderSettings setting = groups.get(groupPosition);
		// getLineSpacing() selects the row form: 1 shows only the plain title, and 2 shows the
		// second-level layout with its expand icon and free label. Any other value changes no
		// visibility, so a recycled view keeps whatever the previous binding set.
		if (groups.get(groupPosition).getLineSpacing() == 1) {
			holder.title.setVisibility(View.VISIBLE);
			holder.twoLayout.setVisibility(View.GONE);
			holder.threeLayout.setVisibility(View.GONE);
			holder.title.setText(setting.getBookId());
		} 
		if(setting.getLineSpacing() == 2){
			holder.title.setVisibility(View.GONE);
			holder.twoLayout.setVisibility(View.VISIBLE);
			holder.threeLayout.setVisibility(View.GONE);
			holder.subtitle.setText(setting.getBookId());;
			
			// A group with no children always gets the expanding icon, whatever isExpanded says. A
			// group with children switches between the expanding and collapsing icons as it opens
			// and closes.
			if (this.children.get(groupPosition).size() > 0) {
				if (isExpanded) {
					holder.groupIcon
							.setImageResource(R.drawable.catalog_expanding);
				} else {
					holder.groupIcon
							.setImageResource(R.drawable.catalog_collapsing);
				}
			} else {
				holder.groupIcon
						.setImageResource(R.drawable.catalog_expanding);
			}
			// The free label appears only for non-members on entries whose getFullScreen() is
			// true; members never see it.
			if (setting.getFullScreen() && !isMember) {
				holder.freeLabel.setVisibility(View.VISIBLE);
			} else {
				holder.freeLabel.setVisibility(View.GONE);
			}
		}
		// The exam icon is driven by getShowBrightness() and is checked separately from the level
		// checks, so any group level can show it.
		if (groups.get(groupPosition).getShowBrightness()) {
			holder.examIcon.setVisibility(View.VISIBLE);
			holder.examIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isMember || setting.getFullScreen()) {
						Intent intent = new Intent(context,
								ExamExerciseAct.class);
						intent.putExtra("chapterID",
								setting.getBackgroundImage());
						intent.putExtra("subjectName", setting.getFontName());
						intent.putExtra("ebookID", ebookId);
						intent.putExtra("sectionName", setting.getBookId());
						intent.putExtra("source_type", 10);
						context.startActivity(intent);
					} else {
						Intent intent = new Intent(v.getContext(),
								ReadBuyActivity.class);
						intent.putExtra("bookid", ebookId);
						intent.putExtra("book", book);
						v.getContext().startActivity(intent);
					}
				}
			});
		} else {
			holder.examIcon.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// false, because group ids are positions, and their meaning changes if the lists change.
		return false;
	}

	

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * 一级目录holder类
	 * 
	 */
	private static class GroupViewHolder {
		private TextView title;
		private ImageView examIcon;
		private TextView freeLabel;
		private TextView subtitle;
		private LinearLayout twoLayout;
		private LinearLayout threeLayout;
		private ImageView groupIcon;
	}

	/**
	 * 二级目录holder类
	 * 
	 */
	private static class ChildViewHolder {
		private TextView title;
		private ImageView examIcon;
		private LinearLayout layout;
		
	}

}
