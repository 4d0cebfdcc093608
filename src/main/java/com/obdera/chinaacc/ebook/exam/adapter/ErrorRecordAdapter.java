/*
 * Renders each TimeSpan record as a reused row showing a label built from its end date, plus its
 * duration value and unit. Child views of each row are found once and kept in the row's tag by
 * ViewFinder. Colors follow the night-mode flag read at construction, and setRecords swaps the
 * backing list and triggers a redraw.
 */
package com.obdera.chinaacc.ebook.exam.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.exam.model.progress.TimeSpan;

import java.util.ArrayList;

public class ErrorRecordAdapter extends BaseAdapter
{

	private Context context;
	private ArrayList<TimeSpan> records;
	/**
	 * Read once in the constructor, so a later preference change needs a new adapter to show.
	 */
	private boolean nightMode;
	private Resources resources;

	public ErrorRecordAdapter(Context context, ArrayList<TimeSpan> records)
	{
		super();
		this.context = context;
		this.records = records;
		nightMode = AppPreferences.getInstance().isNightModel();
		resources =context.getResources();
	}

	@Override
	public int getCount()
	{
		return records.size();
	}

	@Override
	public Object getItem(int position)
	{
		return records.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = View.inflate(context, R.layout.item_error_record, null);
		}

		TimeSpan record = (TimeSpan) getItem(position);
		TextView date = ViewFinder.findView(convertView, R.id.tv_item_value);
		TextView datetime = ViewFinder.findView(convertView, R.id.tv_item_date);
		TextView time = ViewFinder.findView(convertView, R.id.tv_item_time);
		View line = ViewFinder.findView(convertView, R.id.line);
		
		date.setText("错误选项 "+record.getEndDate());
		// When no skin is loaded, the date text keeps whatever color the view already has.
		if(com.skin.manager.AppInitializer.getInstance().isSkinLoaded()){
			date.setTextColor(context.getResources().getColor(R.color.do_ques_black_2_night));
		}
		datetime.setText(record.getDurationValue());
		time.setText(record.getDurationUnit());
		// Each branch sets all three colors, so a recycled row never keeps colors from an earlier
		// binding.
		if(nightMode){
			datetime.setTextColor(resources.getColor(R.color.do_ques_black_2_night));
			time.setTextColor(resources.getColor(R.color.do_ques_black_2_night));
			line.setBackgroundColor(resources.getColor(R.color.common_line_color_night));
		}else{
			datetime.setTextColor(resources.getColor(R.color.do_ques_black_2));
			time.setTextColor(resources.getColor(R.color.do_ques_black_2));
			line.setBackgroundColor(resources.getColor(R.color.common_line_color));
		}

		return convertView;
	}

	public void setRecords(ArrayList<TimeSpan> records)
	{
		this.records = records;
		super.notifyDataSetChanged();
	}

	@SuppressWarnings("unchecked")
	public static class ViewFinder
	{
		/**
		 * Caches children in a SparseArray keyed by id and stored as the parent's tag, so
		 * rebinding a recycled row skips findViewById. The parent's tag must hold nothing else, or
		 * the cast fails. A child that was not found is looked up again on the next call.
		 */
		public static <T extends View> T findView(View parent, int id)
		{
			SparseArray<View> viewCache = (SparseArray<View>) parent.getTag();
			if (viewCache == null)
			{
				viewCache = new SparseArray<View>();
				parent.setTag(viewCache);
			}
			View child = viewCache.get(id);
			if (null == child)
			{
				child = parent.findViewById(id);
				viewCache.put(id, child);
			}
			return (T) child;
		}
	}

}
