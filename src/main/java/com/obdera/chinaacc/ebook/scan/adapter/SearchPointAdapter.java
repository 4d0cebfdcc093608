/*
 * Lists the points of a ScanResult with their name, importance stars, course and e-book counts,
 * and up to three teacher names taken from the result's item list. An item belongs to a point when
 * the item's name equals the point id. The teacher line and its divider are hidden when no item
 * matches. Tapping a row opens ScanPointDetailActivity for that point when logged in, or
 * LoginActivity carrying the detail class and the point otherwise. setData replaces the result
 * without refreshing.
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
import com.obdera.chinaacc.ebook.scan.model.ScanResult.Item;
import com.obdera.chinaacc.ebook.scan.ui.ScanPointDetailActivity;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;

public class SearchPointAdapter extends BaseAdapter {

    private Context context;
    private ScanResult data;

    public SearchPointAdapter(Context context, ScanResult data) {
        this.context = context;
        this.data = data;
    }

    public void setData(ScanResult data) {
        this.data = data;
    }

    @Override
    public int getCount() {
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

        SearchPointHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_search_point_list, null);
            holder = new SearchPointHolder();
            holder.pointName = (TextView) convertView
                    .findViewById(R.id.search_point_name);
            holder.courseCount = (TextView) convertView
                    .findViewById(R.id.search_course_num);
            holder.faqCount = (TextView) convertView
                    .findViewById(R.id.search_faq_num);
            holder.bookCount = (TextView) convertView
                    .findViewById(R.id.search_book_num);
            holder.teacherName = (TextView) convertView.findViewById(R.id.fbx_teacher_name);
            holder.divider = convertView.findViewById(R.id.search_point_line);
            holder.importanceBar = (RatingBar) convertView
                    .findViewById(R.id.point_importance_bar);
            convertView.setTag(holder);
        } else {
            holder = (SearchPointHolder) convertView.getTag();
        }

        ScanPoint point = data.getPoints().get(position);
        // The whole item list is scanned for every row bound.
        ArrayList<Item> items = data.getItems();
        holder.pointName.setText(point.getPointName());
        holder.importanceBar.setRating(point.getPointLevel());
        // The course label comes from getSortNo and the e-book label below from getDoCount.
        holder.courseCount.setText(point.getSortNo() + "个课程");
        // The answer-count view is always hidden in this list and never given text.
        holder.faqCount.setVisibility(View.GONE);
        holder.bookCount.setText(point.getDoCount() + "本电子书");

        // Collect at most three teacher names for this point
        StringBuffer teacherSb = new StringBuffer();
        // i counts accepted names. The loop still visits every item but accepts no match after the
        // third.
        int i = 0;
        for (Item item : items) {
            // equals is called on the point id, so each point needs a non-null id. Items whose
            // value is empty or "null" are skipped.
            if (point.getPointId().equals(item.getName()) && !StringUtil.isEmpty(item.getValue()) && i < 3 && !"null".equals(item.getValue())) {
                // All whitespace inside a name is removed and two spaces are appended. For
                // example, values "A B" and then "C" build "AB  C  ".
                teacherSb = teacherSb.append(item.getValue().replaceAll("\\s*", "") + "  ");
                i++;
            }
        }

        // Trimming applies only to this emptiness check; the displayed text keeps its trailing
        // spaces.
        if (StringUtil.isEmpty(teacherSb.toString().trim())) {
            holder.teacherName.setVisibility(View.GONE);
            holder.divider.setVisibility(View.GONE);
        } else {
            // Both visibilities are set in each branch because a recycled row may have had them
            // hidden.
            holder.teacherName.setVisibility(View.VISIBLE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.teacherName.setText("名师指导：" + teacherSb);
        }


        // The listener is re-bound on each call so its captured position matches the row. The
        // point is fetched again from data at tap time.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("scanPoint", data.getPoints().get(
                        position));
                if (PageExtra.isLoggedIn()) {
                    Intent intent = new Intent(context,
                            ScanPointDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    // The target activity class travels as a Serializable extra together with the
                    // same point bundle.
                    intent.putExtra("classStr", ScanPointDetailActivity.class);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

        return convertView;
    }

    class SearchPointHolder {
        TextView pointName;
        RatingBar importanceBar;
        TextView courseCount;
        TextView faqCount;
        TextView bookCount;
        TextView teacherName;
        View divider;
    }

}
