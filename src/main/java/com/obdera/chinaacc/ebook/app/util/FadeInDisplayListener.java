/*
 * Image-loader callback that fades an image in over 1000 ms the first time each URI finishes
 * loading, and shows it plainly afterwards. The URI record is a static synchronized list shared by
 * every instance and kept for the life of the process.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInDisplayListener extends com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener {
	static final List<String> shownImageUrls = Collections
			.synchronizedList(new LinkedList<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		if (loadedImage != null) {
			// The cast requires this listener to be attached only to ImageView targets.
			ImageView imageView = (ImageView) view;
			// 只在图片第一次显示时淡入
			boolean firstDisplay = !shownImageUrls.contains(imageUri);
			if (firstDisplay) {
				com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
				shownImageUrls.add(imageUri);
			}
		}
	}
}
