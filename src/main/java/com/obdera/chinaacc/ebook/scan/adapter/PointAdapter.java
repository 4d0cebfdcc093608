/*
 * Shows each ScanPoint as a one-line row holding its name. Inflated rows are reused through a
 * PointHolder kept in the view tag. setPoints replaces the backing list.
 */
package com.obdera.chinaacc.ebook.scan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;

import java.util.List;

public class PointAdapter extends BaseAdapter {

	private Context context;
	private List<ScanPoint> points;

	public PointAdapter(List<ScanPoint> points, Context context) {
		this.points = points;
		this.context = context;
	}

	/**
	 * Only swaps the reference. The rows change on the next notifyDataSetChanged or redraw.
	 */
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
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PointHolder holder = null;

		// Inflation happens once per new row. Recycled rows bring their holder along in the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_scan_point_list, null);
			holder = new PointHolder();
			holder.pointName = (TextView) convertView
					.findViewById(R.id.scan_point_name_txt);
			convertView.setTag(holder);
		} else {
			holder = (PointHolder) convertView.getTag();
		}
		
		ScanPoint point = points.get(position);
		holder.pointName.setText(point.getPointName());

		return convertView;
	}

	static class PointHolder {
		public TextView pointName;
	}

}
