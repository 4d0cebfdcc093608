/*
 * Binds a caller-owned list of PushMessage to rows showing a title and a relative time. The list
 * is stored by reference, so callers change it and then call notifyDataSetChanged. Row views are
 * reused through a ViewHolder stored in each view's tag.
 */
package com.obdera.chinaacc.ebook.push.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.push.model.PushMessage;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 消息列表适配器
 * 
 */
public class MsgListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int layoutResId;
	private List<PushMessage> items;

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public MsgListAdapter(Context context, int resource, List<PushMessage> items) {
		this.inflater = LayoutInflater.from(context);
		this.layoutResId = resource;
		this.items = items;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return this.items.size();
	}

	/**
	 * Only indexes at or past the end are checked. Such indexes give null here and 0 from
	 * getItemId.
	 */
	public PushMessage getItemAt(int pos) {
		if (pos < this.items.size())
			return this.items.get(pos);
		return null;
	}

	public long getItemId(int position) {
		if (position < this.items.size())
			return position;
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		final PushMessage msg = this.items.get(pos);
		View view = convertView;
		if (view == null)
			view = this.inflater.inflate(this.layoutResId, null);
		// A recycled view that already carries a holder skips the findViewById lookups.
		Object object = view.getTag();
		ViewHolder holder = null;
		if (object instanceof ViewHolder)
			holder = (ViewHolder) object;
		if (holder == null) {
			holder = new ViewHolder();
			view.setTag(holder);

			holder.nameView = ((TextView) view
					.findViewById(R.id.nameTextView));
			holder.timeView = ((TextView) view
					.findViewById(R.id.timeTextView));
		}

		holder.nameView.setText(msg.getTitle());

		Date updateTime = DateUtils.parseDate(msg.getUpdateTime());

		holder.timeView.setText(formatTime(updateTime));

		return view;
	}

	final class ViewHolder {
		public TextView nameView;
		public TextView timeView;

	}

	/**
	 * Compares calendar fields from largest to smallest, and the first positive difference decides
	 * the text. For example, with the same date and a current time of 10:01, a message from 9:59
	 * gives an hour difference of 1 and so "1小时前", even though only two minutes passed. A message
	 * from an earlier month gives the full formatted date.
	 */
	public static String formatTime(Date d) {
		String strTime;

		Calendar cale = null;
		// 获取当前的年月日时分秒
		cale = Calendar.getInstance();

		// Date.getYear counts from 1900, and getMonth is zero-based like Calendar.MONTH, so the
		// fields subtract directly.
		int c = cale.get(Calendar.YEAR) - (d.getYear() + 1900);

		if (c > 0) // 之前的年份的时间
		{
			strTime = DateUtils.formatDate(d);
			return strTime;
		}

		c = cale.get(Calendar.MONTH) - d.getMonth();
		if (c > 0) // 之前月份的时间
		{
			strTime = DateUtils.formatDate(d);
			return strTime;
		}

		c = cale.get(Calendar.DATE) - d.getDate();
		if (c > 0) // 之前的天数
		{
			// 超过7天时显示日期
			if (c > 7) {
				strTime = DateUtils.formatDate(d);
			} else {
				strTime = c + "天前";
			}

			return strTime;
		}

		c = cale.get(Calendar.HOUR_OF_DAY) - d.getHours();
		if (c > 0) // 之前的小时数
		{
			strTime = c + "小时前";
			return strTime;
		}

		c = cale.get(Calendar.MINUTE) - d.getMinutes();
		if (c > 0) // 之前的分钟数
		{
			strTime = c + "分钟前";
			return strTime;
		}

		// Reached for the same minute, and also when every field difference is zero or negative,
		// as with a later time.
		strTime = "1分钟前";
		return strTime;
	}
}
