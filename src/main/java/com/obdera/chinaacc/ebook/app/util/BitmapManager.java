/*
 * Decodes images from a content Uri or a file path, or shrinks an existing bitmap, so the result
 * fits the maxWidth/maxHeight bounds held on one shared instance. A zero bound lets that side
 * follow the aspect ratio, and two zero bounds mean a full-size RGB_565 decode. Decoding takes two
 * passes through decodeAndClose: a bounds-only pass reads the size, then a subsampled pass uses
 * calculateInSampleSize, and createScaledBitmap finishes the job when the result is still too
 * large. A 90 or 270 degree orientation from EXIF or MediaStore swaps width and height before
 * sizing. The class also caches bitmaps as JPEG files named by an MD5 of a URL and crops bitmaps
 * to a centered circle.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapManager {

	public static String TAG = "BitmapManager";
	/**
	 * Pixel bounds read by decodeUri, decodeFile and scaleBitmap. Because the instance is shared,
	 * a value set by one caller holds for every later call.
	 */
	private int maxWidth = 100;

	private int maxHeight = 100;

	/**
	 * Created when the class loads, so getInstance always returns this same object.
	 */
	private static final BitmapManager INSTANCE = new BitmapManager();

	private BitmapManager() {

	}

	/**
	 * 
	 * Function: 设置sample Method: setSize Description: bitmap will produce the
	 * length and width of the smaller and the size of the parameters
	 * 
	 */
	public void setSize(int width, int height) {
		// The values stay on the singleton until the next call. Passing 0,0 turns scaling off and
		// makes the decoders use RGB_565.
		this.maxWidth = width;
		this.maxHeight = height;
	}

	public static synchronized BitmapManager getInstance() {

		return INSTANCE;
	}

	/**
	 * 
	 * Function: 生成drawable Method: toDrawable
	 * 
	 */
	public static Drawable toDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * 
	 * Function: 由uri产生bitMap 图片缩放 Method: decodeUri
	 * 
	 * @throws java.io.FileNotFoundException
	 * 
	 */
	public Bitmap decodeUri(Uri selectedImage, Context context)
			throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();

		// 如果是零不进行压缩
		if (maxWidth == 0 && maxHeight == 0) {
			// RGB_565 takes two bytes per pixel instead of four and has no alpha channel. Only
			// this unbounded path uses it.
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			return decodeAndClose(context.getContentResolver()
					.openInputStream(selectedImage), o);

		} else {
			// The orientation is read from the provider's MediaStore orientation column and is 0
			// when that column or its value is missing.
			int degree = queryOrientation(context, selectedImage);// 旋转度数
			// In bounds-only mode decodeStream fills outWidth and outHeight without allocating
			// pixels. The stream is then used up, so the second pass opens a new one.
			o.inJustDecodeBounds = true;
			decodeAndClose(context.getContentResolver()
					.openInputStream(selectedImage), o);

			int resizeWidth, resizeHeigh;
			// For 90 or 270 degrees the stored sides are swapped, so the bounds apply to the image
			// as it is displayed.
			if (degree == 0 || degree % 180 == 0) {

				resizeWidth = o.outWidth;
				resizeHeigh = o.outHeight;

			} else {
				resizeWidth = o.outHeight;
				resizeHeigh = o.outWidth;
			}

			int width = calculateTargetSize(maxWidth, maxHeight, resizeWidth,
					resizeHeigh);
			int height = calculateTargetSize(maxHeight, maxWidth, resizeHeigh,
					resizeWidth);

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			// Example with bounds 300x200 and an unrotated 1200x1000 image: the targets are
			// 240x200, the ratio is min(5, 5) = 5, so inSampleSize is 4. The decode gives 300x250,
			// and because 250 > 200 it is then scaled to 240x200.
			o.inSampleSize = calculateInSampleSize(resizeWidth, resizeHeigh,
					width, height);

			Bitmap b = decodeAndClose(context.getContentResolver()
					.openInputStream(selectedImage), o);

			if (degree == 0 || degree % 180 == 0) {
				if (b != null && (b.getHeight() > height || b.getWidth() > width)) {
					Bitmap c = Bitmap.createScaledBitmap(b, width, height, true);
					b.recycle();
					b = c;
				}
			} else {
				// In the rotated case the decoded pixels keep their stored orientation, so the
				// target is swapped back before the comparison and the scaling. This method does
				// not rotate the bitmap.
				if (b != null && (b.getHeight() > width || b.getWidth() > height)) {
					Bitmap c = Bitmap.createScaledBitmap(b, height, width, true);
					// The scaled copy is only made when the original is larger than the target, so
					// the original can be freed here.
					b.recycle();
					b = c;
				}
			}

			return b;
		}
	}

	/**
	 * 
	 * Function: 由被路径的文件产生bitMap 图片缩放 Method: decodeFile
	 * 
	 * @throws java.io.FileNotFoundException
	 * 
	 */
	public Bitmap decodeFile(String filePath) throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// 如果是零不进行压缩
		if (maxWidth == 0 && maxHeight == 0) {
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			return decodeAndClose(new FileInputStream(new File(
					filePath)), o);
		} else {
			// Follows the same two-pass path as decodeUri, but opens a FileInputStream for each
			// pass and reads the EXIF orientation from the path. FileNotFoundException from either
			// open is passed to the caller.
			int degree = readOrientation(filePath);
			o.inJustDecodeBounds = true;

			decodeAndClose(new FileInputStream(new File(filePath)), o);

			int resizeWidth, resizeHeigh;
			if (degree == 0 || degree % 180 == 0) {

				resizeWidth = o.outWidth;
				resizeHeigh = o.outHeight;

			} else {
				resizeWidth = o.outHeight;
				resizeHeigh = o.outWidth;
			}

			int width = calculateTargetSize(maxWidth, maxHeight, resizeWidth,
					resizeHeigh);
			int height = calculateTargetSize(maxHeight, maxWidth, resizeHeigh,
					resizeWidth);

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;
			o.inSampleSize = calculateInSampleSize(resizeWidth, resizeHeigh,
					width, height);

			Bitmap b = decodeAndClose(new FileInputStream(new File(
					filePath)), o);
			if (degree == 0 || degree % 180 == 0) {
				if (b != null && (b.getHeight() > height || b.getWidth() > width)) {
					Bitmap c = Bitmap.createScaledBitmap(b, width, height, true);
					b.recycle();
					b = c;
				}
			} else {
				if (b != null && (b.getHeight() > width || b.getWidth() > height)) {
					Bitmap c = Bitmap.createScaledBitmap(b, height, width, true);
					b.recycle();
					b = c;
				}
			}

			return b;
		}
	}

	/**
	 * 
	 * Function: 把一个已存在的bitmap 按照比较对更改大小 Method: scaleBitmap
	 * 
	 * @throws java.io.FileNotFoundException
	 * 
	 */
	public Bitmap scaleBitmap(Bitmap bitmap, Context context)
			throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// 如果是零不进行压缩
		if (maxWidth == 0 && maxHeight == 0) {
			o.inPreferredConfig = Bitmap.Config.RGB_565;
		} else {

			o.inJustDecodeBounds = true;

			// Treats a null bitmap as 0x0.
			int resizeWidth = bitmap != null ? bitmap.getWidth() : 0;
			int resizeHeigh = bitmap != null ? bitmap.getHeight() : 0;

			int width = calculateTargetSize(maxWidth, maxHeight, resizeWidth,
					resizeHeigh);
			int height = calculateTargetSize(maxHeight, maxWidth, resizeHeigh,
					resizeWidth);

			// Decode with inSampleSize
			o.inJustDecodeBounds = false;

			o.inSampleSize = calculateInSampleSize(resizeWidth, resizeHeigh,
					width, height);

			Bitmap b = bitmap;

			// The bitmap is only shrunk, never enlarged. When it is scaled, the caller's bitmap is
			// recycled and must not be used afterwards.
			if (b != null && (b.getWidth() > width || b.getHeight() > height)) {

				Bitmap c = Bitmap.createScaledBitmap(b, width, height, true);
				b.recycle();
				b = c;
			}
			return b;
		}
		// Reached only when both bounds are zero; the bitmap comes back unchanged.
		return bitmap;
	}

	/**
	 * 
	 * Function: 计算inSampleSize Method: calculateInSampleSize
	 * 
	 */
	public static int calculateInSampleSize(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight) {
		// Taking the smaller ratio keeps the subsampled image at least as large as the target on
		// both sides. The result is the largest power of two not above that ratio: a ratio of 5
		// gives 4 and a ratio of 1.5 gives 1.
		double ratio = Math.min(srcWidth / (double) dstWidth, srcHeight
				/ (double) dstHeight);
		float n = 1.0f;
		while ((n * 2) <= ratio) {
			n *= 2;
		}
		return (int) n;
	}

	/**
	 * 
	 * Function: 计算目标大小 Method: calculateTargetSize Description: 此方法width或height为０
	 * 按照原来图片比例压缩另一个长度 此方法width和height都为０ 按照图片原始大小输出 一个长度大于０另一个为０调用此方法 width和
	 * height都大于０　另一个压缩是大于总长度时压缩
	 * 
	 */
	public static int calculateTargetSize(int width, int height, int widthh,
			int heighth) {

		// 压缩长度和高度都为０
		if (width == 0 && height == 0) {
			// The first two parameters are the bounds and the last two the source size, in
			// matching order. Callers swap both pairs to get the other side. When both bounds are
			// zero, the source length is returned unchanged.
			return widthh;
		}
		// 长度为０压缩缩放长度
		if (width == 0) {
			// Example: bound height 100 and source 400x200 gives 100/200*400 = 200.
			return (int) ((double) height / heighth * widthh);
		}
		// 高度为高高压缩缩放
		if (height != 0 && (((double) heighth / widthh) * width > height)) {
			return (int) (height / ((double) heighth / widthh));
		}
		return width;
	}

	/**
	 * 
	 * Function: 保存图片到本地 Method: saveBitmap
	 * 
	 */
	public void saveBitmap(String url, Bitmap b, Context context) {
		if (b != null) {
			FileOutputStream fos = null;
			try {
				// The file name comes from getCacheFile, so loadBitmap and deleteBitmap with the
				// same url find the same file. The image is written as JPEG at quality 100, and
				// JPEG keeps no alpha.
				File file = getCacheFile(url, context);
				fos = new FileOutputStream(file);
				b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * 
	 * Function: 删除本地的某个bitmap Method: deleteBitmap
	 * 
	 */
	public void deleteBitmap(String url, Context context) {

		try {
			// Errors are only printed; the caller gets no signal that the delete failed.
			File file = getCacheFile(url, context);
			if (file != null && file.exists()) {
				file.delete();
				file.deleteOnExit();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Function: 加载本地缓存的bitmap Method: loadBitmap
	 * 
	 */
	public Bitmap loadBitmap(String url, Context context) {
		File file = getCacheFile(url, context);
		// Returns null when nothing is cached. A cached file is decoded at full size, and the
		// maxWidth/maxHeight bounds are not applied.
		if (file.exists()) {
			return BitmapFactory.decodeFile(file.toString());
		}
		return null;
	}

	/**
	 * 
	 * Function: 得到图片存放文件 Method: getCacheFile
	 * 
	 */
	public File getCacheFile(String url, Context context) {
		// A null or empty url maps to one fixed name, so all such calls share one file.
		if (TextUtils.isEmpty(url)) {
			url = "default.jpg";
		}
		// The file sits in Universal Image Loader's cache directory, named by that library's MD5
		// file-name generator.
		return new File(com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context),
				new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator().generate(url));
	}

	/**
	 * 
	 * Function: 转化bit图为 圆角bitmap Method: toRoundBitmap
	 * 
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		// The side of the square is the shorter dimension. A tall image keeps its top square, and
		// a wide one keeps a horizontally centered square: 300x200 gives left 50, right 250, a
		// 200x200 output and a radius of 100.
		if (width <= height) {
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			left = (width - height) / 2;
			top = 0;
			right = width - left;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}

		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xffffffff;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right,
				(int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top,
				(int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);

		paint.setAntiAlias(true);

		// The canvas is cleared to transparent, so everything outside the circle stays
		// see-through.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// A rounded rectangle whose radius is half its side is a circle. It is drawn opaque as the
		// mask.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the source pixels only where the mask is already opaque, which clips the
		// bitmap to the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

	/**
	 * 
	 * Function: 读取照片exif信息中的旋转角度
	 * 
	 * @param path
	 *            照片路径
	 * @return角度
	 */
	public static int readOrientation(String path) {
		int digree = 0;
		ExifInterface exif = null;
		try {
			// If the EXIF data can't be read, exif stays null and the method returns 0.
			exif = new ExifInterface(path);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (exif != null) {
			// 读取图片中相机方向信息
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Only the three pure rotations are mapped. Normal, flipped, transposed and unknown
			// orientations all give 0.
			switch (ori) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				digree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				digree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				digree = 270;
				break;
			}
		}
		return digree;
	}

	/**
	 * 
	 * Function: 读取ContentProvider信息中的旋转角度
	 * 
	 * Method: queryOrientation
	 * 
	 */
	private int queryOrientation(Context context, Uri uri) {
		Cursor c = context.getContentResolver().query(uri, null, null, null,
				null);
		int rotation = 0;

		if (c != null) {
			int index = c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
			// Only the first row is read. A missing column, empty cursor or empty value leaves the
			// rotation at 0.
			if (index >= 0 && c.moveToFirst()) {
				String s = c.getString(index);

				if (s != null && !"".equals(s)) {
					// Non-numeric text makes Integer.parseInt throw NumberFormatException, which
					// reaches the caller of decodeUri.
					rotation = Integer.parseInt(s);
				}
			}
			c.close();
		}

		return rotation;
	}

	/**
	 * The stream is closed even when decoding throws. In bounds-only mode the returned bitmap is
	 * null.
	 */
	private static Bitmap decodeAndClose(InputStream in, BitmapFactory.Options o) {
		try {
			return BitmapFactory.decodeStream(in, null, o);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
