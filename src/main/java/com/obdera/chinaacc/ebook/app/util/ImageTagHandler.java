/*
 * An Html.TagHandler that makes an img in parsed HTML tappable, opening its cached copy in an
 * external image viewer. handleTag lays an ImageClickSpan over the single character where the
 * img's ImageSpan sits. When clicked, the span rebuilds the cache path from the image source and
 * sends ACTION_VIEW only if that file exists.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import java.io.File;

import org.xml.sax.XMLReader;

public class ImageTagHandler implements Html.TagHandler {

	private Context context;

	public ImageTagHandler(Context context) {
		this.context = context;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("img")) {
			// The ImageSpan is looked up on the last character of output, which assumes the image
			// was just appended; opening and closing calls are treated alike.
			int len = output.length();
			ImageSpan[] images = output
					.getSpans(len - 1, len, ImageSpan.class);
			String imgURL = images[0].getSource();
			output.setSpan(new ImageClickSpan(context, imgURL), len - 1, len,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private class ImageClickSpan extends ClickableSpan {
		private String imagePath;
		private Context context;

		public ImageClickSpan(Context context, String imagePath) {
			super();
			this.context = context;
			this.imagePath = imagePath;
		}

		@Override
		public void onClick(View widget) {
			// Same naming rule as HtmlImageGetter's cache files, the MD5 of the source plus the
			// text after its last dot, so the two must change together.
			String name = Md5Util.md5(imagePath);
			String rootPath = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context).getAbsolutePath();
			String[] spName = imagePath.split("\\.");
			String suffixName = spName[spName.length - 1];
			String localPath = rootPath + "/" + name + "." + suffixName;
			File file = new File(localPath);
			// Until the image is in the cache, a click does nothing.
			if (file.exists()) {
				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(file);
				it.setDataAndType(uri, "image/*");
				context.startActivity(it);
			}
		}
	}

}
