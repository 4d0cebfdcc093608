/*
 * Binds ScanCware courses to rows showing a circular teacher image, the year, video name, teacher
 * list, course source and a duration label. Images load through Universal Image Loader with
 * options and a fade listener built once per adapter. The listener's static URL list is shared by
 * all instances, so each image fades in only on its first load. Rows reuse views through a
 * CourseHolder in the tag, and setCourses swaps the list without refreshing.
 */
package com.obdera.chinaacc.ebook.scan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanCware;
import com.obdera.chinaacc.ebook.view.circle.CircleImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ScanCourseAdapter extends BaseAdapter {

	private Context context;
	private List<ScanCware> courses;
	private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
	private com.nostra13.universalimageloader.core.assist.ImageLoadingListener loadingListener;

	public ScanCourseAdapter(List<ScanCware> courses, Context context) {
		this.courses = courses;
		this.context = context;
		// The teacher icon is both placeholder and failure image. Bitmaps use RGB_565 and are
		// cached in memory and on disk.
		displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showStubImage(R.drawable.teacher_icon)
				.showImageOnFail(R.drawable.teacher_icon)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory().cacheOnDisc().build();
		loadingListener = new CoverFadeListener();
	}

	public void setCourses(List<ScanCware> courses) {
		this.courses = courses;
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CourseHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_scan_course_list,
					null);
			holder = new CourseHolder();
			holder.teacherIcon = (CircleImageView) convertView
					.findViewById(R.id.course_teacher_icon);
			holder.yearText = (TextView) convertView
					.findViewById(R.id.course_year);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.course_name);
			holder.teacherText = (TextView) convertView.findViewById(R.id.teacher_name);
			holder.sourceText = (TextView) convertView.findViewById(R.id.course_source);
			holder.durationText = (TextView) convertView
					.findViewById(R.id.course_duration);
			convertView.setTag(holder);
		} else {
			holder = (CourseHolder) convertView.getTag();
		}

		ScanCware course = courses.get(position);
		holder.yearText.setText(course.getCYearName());
		holder.nameText.setText(course.getVideoName());
		// The teacher list and the source are trimmed of surrounding whitespace before display.
		holder.teacherText.setText(course.getTeacherList().trim());
		holder.sourceText.setText(course.getCwareHomeName().trim());
		// 10 is shown only when reading the video length throws.
		int duration = 10;
		try {
			// Integer division drops any remainder: a length of 125 shows 2′, and anything under
			// 60 shows 0′.
			duration = course.getVideoLen() / 60;
		} catch (Exception e) {
			e.printStackTrace();
		}
		holder.durationText.setText(duration + "′");
		
		// Passing the listener routes each finished load through the first-display fade check
		// below.
		ImageLoader.getInstance().displayImage(course.getCwareImg(), holder.teacherIcon, displayOptions, loadingListener);

		return convertView;
	}

	static class CourseHolder {
		public CircleImageView teacherIcon;
		public TextView yearText;
		public TextView nameText;
		public TextView teacherText;
		public TextView sourceText;
		public TextView durationText;
	}

	// Fades an image in only the first time its URL is shown.
	private static class CoverFadeListener extends com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener {

		/**
		 * This list is separate from the book adapter's list. It keeps every distinct URL faded in
		 * since the class loaded.
		 */
		static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// No fade is started and nothing is recorded when no bitmap arrived.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !shownUrls.contains(imageUri);
				if (firstDisplay) {
					// Fades in over 1000 ms, once per URL.
					com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
					shownUrls.add(imageUri);
				}
			}
		}
	}

}
