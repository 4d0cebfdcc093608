/*
 * Lists the points of a ScanResult with their name and importance stars, and opens point details
 * on tap. A tap puts the point in a bundle under "scanPoint". If PageExtra reports a login, the
 * bundle goes to ScanPointDetailActivity; otherwise it goes to LoginActivity along with the detail
 * class under "classStr". setData swaps the result without refreshing.
 */
package com.obdera.chinaacc.ebook.scan.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.scan.model.ScanPoint;
import com.obdera.chinaacc.ebook.scan.model.ScanResult;
import com.obdera.chinaacc.ebook.scan.ui.ScanPointDetailActivity;

public class RecommendPointAdapter extends BaseAdapter {

	private Context context;
	private ScanResult data;

	public RecommendPointAdapter(Context context, ScanResult data) {
		this.context = context;
		this.data = data;
	}

	public void setData(ScanResult data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		// The count is read from the result's point list on each call, so both the result and its
		// list must be non-null.
		return data.getPoints().size();
	}

	@Override
	public Object getItem(int position) {
		return data.getPoints().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		RecommendPointHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_search_point_recommend_list, null);
			holder = new RecommendPointHolder();
			holder.pointName = (TextView) convertView
					.findViewById(R.id.search_point_name);
			holder.importanceBar = (RatingBar) convertView
					.findViewById(R.id.point_importance_bar);
			convertView.setTag(holder);
		} else {
			holder = (RecommendPointHolder) convertView.getTag();
		}

		ScanPoint point = data.getPoints().get(position);
		holder.pointName.setText(point.getPointName());
		holder.importanceBar.setRating(point.getPointLevel());
		
		// The listener is replaced on every bind, so a recycled row opens the point at its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// The point is looked up in data when tapped, not at bind time, so a setData call
				// in between changes which point is sent.
				bundle.putSerializable("scanPoint", data.getPoints().get(position));
				if (PageExtra.isLoggedIn()) {
					Intent intent = new Intent(context, ScanPointDetailActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					// A Class object is Serializable, so it can travel in the intent as an extra.
					intent.putExtra("classStr", ScanPointDetailActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	static class RecommendPointHolder {
		TextView pointName;
		RatingBar importanceBar;
	}

}
