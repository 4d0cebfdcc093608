/*
 * Lists ScanPoint search results, each with a name, an importance rating and three count labels. A
 * PointResultHolder in each row's tag avoids repeated view lookups. setPoints replaces the list
 * without refreshing the view.
 */
package com.obdera.chinaacc.ebook.scan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;

import java.util.List;

public class PointResultAdapter extends BaseAdapter {

	private Context context;
	private List<ScanPoint> points;

	public PointResultAdapter(List<ScanPoint> points, Context context) {
		this.points = points;
		this.context = context;
	}

	public void setPoints(List<ScanPoint> points) {
		this.points = points;
	}

	@Override
	public int getCount() {
		return points.size();
	}

	@Override
	public Object getItem(int position) {
		return points.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PointResultHolder holder;

		// Only new rows are inflated. Recycled rows already carry a holder whose views are
		// overwritten below.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_scan_point_result_list, null);
			holder = new PointResultHolder();
			holder.pointName = (TextView) convertView
					.findViewById(R.id.search_point_name);
			holder.courseCount = (TextView) convertView
					.findViewById(R.id.search_course_num);
			holder.faqCount = (TextView) convertView
					.findViewById(R.id.search_faq_num);
			holder.bookCount = (TextView) convertView
					.findViewById(R.id.search_book_num);
			holder.importanceBar = (RatingBar) convertView
					.findViewById(R.id.point_importance_bar);
			convertView.setTag(holder);
		} else {
			holder = (PointResultHolder) convertView.getTag();
		}

		ScanPoint point = points.get(position);
		holder.pointName.setText(point.getPointName());
		// The course label uses getSortNo, the answer label getTotalCount and the e-book label
		// getDoCount. For example, a sort number of 3 shows "3个课程".
		holder.courseCount.setText(point.getSortNo() + "个课程");
		holder.faqCount.setText(point.getTotalCount() + "个精彩答疑");
		holder.bookCount.setText(point.getDoCount() + "本电子书");
		// The point level is passed straight to the rating bar as its star value.
		holder.importanceBar.setRating(point.getPointLevel());

		return convertView;
	}

	static class PointResultHolder {
		TextView pointName;
		RatingBar importanceBar;
		TextView courseCount;
		TextView faqCount;
		TextView bookCount;
	}

}
