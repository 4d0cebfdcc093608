/*
 * Supplies images to Html.fromHtml from a file cache and fills the cache in the background,
 * re-rendering the owning TextView once a download finishes. getDrawable maps each image URL to a
 * cache file named by the MD5 of the URL plus its last dot-separated segment. It shows a cached
 * file scaled by computeSuitableSize, and otherwise returns a placeholder and starts an
 * ImageDownloadTask. After a successful download the stored html is parsed again with this same
 * getter, which now finds the file, and addImageClickSpans makes each image open ImageZoomAct.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.ui.ImageZoomAct;
import com.obdera.frame.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HtmlImageGetter implements Html.ImageGetter {

	private Context context;
	private ArrayList<String> downloadedPaths;
	private TextView textView;
	private String html;

	public HtmlImageGetter(Context context, TextView textView, String html) {
		this.context = context;
		this.textView = textView;
		this.html = html;
	}

	@Override
	public Drawable getDrawable(String source) {
		Logger.log("MyImageGetter", source);
		String name = Md5Util.md5(source);
		String rootPath = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context).getAbsolutePath();

		// The suffix is whatever follows the last dot of the whole URL, query string included,
		// e.g. "a/b.png" gives "png"; a URL with no dot uses the entire URL as the suffix.
		String[] spName = source.split("\\.");
		String suffixName = spName[spName.length - 1];

		String localPath = rootPath + "/" + name + "." + suffixName;
		if (downloadedPaths == null) {
			downloadedPaths = new ArrayList<String>();
		}
		downloadedPaths.add(localPath);
		File file = new File(localPath);

		// A file that exists but fails to decode falls through to the placeholder and is
		// downloaded again, overwriting it.
		if (file.exists()) {
			Drawable d = Drawable.createFromPath(localPath);
			if (d != null) {
				int[] size = computeSuitableSize(d.getIntrinsicWidth(),
						d.getIntrinsicHeight());
				d.setBounds(0, 0, size[0], size[1]);
				return d;
			}
		}

		Drawable defaultDrawable = context.getResources().getDrawable(
				R.drawable.icon_search_logo);
		defaultDrawable.setBounds(0, 0, defaultDrawable.getIntrinsicWidth(),
				defaultDrawable.getIntrinsicHeight());
		// Each missing image starts its own task, and each successful task re-renders the whole
		// text, so a page with n missing images is re-rendered up to n times.
		ImageDownloadTask task = new ImageDownloadTask();
		task.execute(localPath, source);
		return defaultDrawable;
	}

	public SpannableStringBuilder addImageClickSpans(Spanned spannedHtml) {
		// The cast throws ClassCastException unless the argument really is a
		// SpannableStringBuilder; the click spans are added to that same object, which is then
		// returned.
		SpannableStringBuilder ssb = (SpannableStringBuilder) spannedHtml;
		ImageSpan[] imageSpanArray = spannedHtml.getSpans(0,
				spannedHtml.length(), ImageSpan.class);
		for (int i = 0; i < imageSpanArray.length; i++) {
			final ImageSpan span = imageSpanArray[i];
			int start = spannedHtml.getSpanStart(span);
			int end = spannedHtml.getSpanEnd(span);
			ClickableSpan imageClick = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(context, ImageZoomAct.class);
					// This path follows the same naming rule as getDrawable's cache file, so the
					// two must change together.
					intent.putExtra("path", buildLocalPath(span.getSource()));
					// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that is not an
					// Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					context.startActivity(intent);
				}
			};
			ssb.setSpan(imageClick, start, end, 0);
		}
		return ssb;
	}

	private String buildLocalPath(String source) {
		String name = Md5Util.md5(source);
		String rootPath = com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context).getAbsolutePath();
		String[] spName = source.split("\\.");
		String suffixName = spName[spName.length - 1];
		String localPath = rootPath + "/" + name + "." + suffixName;
		return localPath;
	}

	/**
	 * Expects the cache path and then the URL, matching the execute call in getDrawable;
	 * downloadSucceeded starts false for each new task.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {
		private boolean downloadSucceeded;

		@Override
		protected Boolean doInBackground(String... params) {
			return downloadImage(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onDownloaded(result);
		}

		protected Boolean downloadImage(String... params) {
			String localPath = params[0];
			String urlPath = params[1];
			InputStream is = null;
			try {
				HttpGet get = new HttpGet(urlPath);
				HttpResponse response = new DefaultHttpClient().execute(get);
				// Any status outside 200-299 counts as a failure, e.g. 404 / 100 = 4.
				if (response.getStatusLine().getStatusCode() / 100 != 2) {
					return false;
				}
				// BufferedHttpEntity reads the whole body into memory before the file is written.
				BufferedHttpEntity bufferEntity = new BufferedHttpEntity(
						response.getEntity());
				is = bufferEntity.getContent();
			} catch (Exception e) {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e1) {
						downloadSucceeded = false;
					}
				}
			}
			// The stream is assigned last in the try block, so it is still null when the request
			// threw, and the method returns the field's initial false.
			if (is == null) {
				return downloadSucceeded;
			}
			FileOutputStream fos = null;
			try {
				File file = new File(localPath);
				String folder = file.getParent();
				File f = new File(folder);
				// Creates the cache folder on first use so the FileOutputStream below can open the
				// file.
				if (!f.exists()) {
					f.mkdirs();
				}
				file.createNewFile();// create the file
				fos = new FileOutputStream(file);
				byte[] buff = new byte[1024 * 4];
				int len;
				while ((len = is.read(buff)) != -1) {
					fos.write(buff, 0, len);
				}
				fos.flush();
				downloadSucceeded = true;
			} catch (Exception e) {
				downloadSucceeded = false;
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} catch (Exception e) {
				}
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			return downloadSucceeded;
		}

		protected void onDownloaded(Boolean success) {
			// Runs on the UI thread through onPostExecute, which is why it may touch the TextView;
			// on failure the placeholder stays.
			super.onPostExecute(success);
			if (success && textView != null) {
				Spanned htmlSpanned = Html.fromHtml(html,
						HtmlImageGetter.this, null);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setText(addImageClickSpans(htmlSpanned),
						TextView.BufferType.SPANNABLE);
			}
		}
	}

	/**
	 * 计算合适的图片大小
	 * 
	 * @param w
	 *            图片宽
	 * @param h
	 *            图片高
	 * @return 合适的大小
	 * 
	 */
	private int[] computeSuitableSize(int w, int h) {
		Logger.log("getSuitableSize", "w.h = " + w + "." + h);
		int[] screenSize = ScreenUtil.getScreenSize(context);
		final int maxW = screenSize[0] / 2;
		final int maxH = screenSize[1] / 2;
		final int suitableSize[] = new int[2];
		final int minW = screenSize[0] / 3;
		// Images smaller than half the screen on both sides keep their size when both sides exceed
		// a third of the screen width, and are otherwise enlarged by a whole-number factor; on a
		// 1080x1920 screen maxW is 540, maxH 960 and minW 360.
		if (w < maxW && h < maxH) {
			if (w > minW && h > minW) {
				suitableSize[0] = w;
				suitableSize[1] = h;
			} else {
				// For 100x150 the ratios round to 4 and 2, and the smaller one, 2, gives 200x300.
				int widthRatio = Math.round((float) minW / w);
				int heightRatio = Math.round((float) minW / h);
				// A ratio rounds to 0 when that side is more than twice minW, e.g. 100x900 gives
				// ratios 4 and 0, and the image keeps 100x900.
				if (widthRatio != 0 && heightRatio != 0) {
					// 取两个倍率中较小的一个
					if (widthRatio > heightRatio) {
						suitableSize[0] = w * heightRatio;
						suitableSize[1] = heightRatio * h;
					} else {
						suitableSize[0] = w * widthRatio;
						suitableSize[1] = h * widthRatio;
					}
				} else {
					suitableSize[0] = w;
					suitableSize[1] = h;
				}
			}
		} else {
			// Width is checked first, so an image that is too wide is scaled to maxW with its
			// aspect ratio kept even if it is also too tall, e.g. 800x400 becomes 540x270; only
			// when the width fits is the height capped to maxH.
			if (w >= maxW) { // 取出maxX中一个合适的值
				double r = (double) w / (double) maxW;
				int newH = (int) ((double) h / r);
				suitableSize[0] = maxW;
				suitableSize[1] = newH;
			} else if (h >= maxH) {
				double r = (double) h / (double) maxH;
				int newW = (int) ((double) w / r);
				suitableSize[0] = newW;
				suitableSize[1] = maxH;
			}
		}
		Logger.log("getSuitableSize",
				"suitable.w.h = " + suitableSize[0] + "." + suitableSize[1]);
		return suitableSize;
	}

}
