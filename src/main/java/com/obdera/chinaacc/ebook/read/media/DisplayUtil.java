/*
 * Static helpers for the reading screen: window brightness, the system screen-off timeout, loading
 * an HTML file with optional decryption, and decoding a resource bitmap at reduced size. The
 * methods share no state, and decodeSampledBitmap takes its scale factor from
 * calculateInSampleSize.
 */
package com.obdera.chinaacc.ebook.read.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.frame.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DisplayUtil {
	/**
	 * lightness is a percentage. 50 leaves the window untouched, and 0 is raised to 1 so the value
	 * set is 0.01f. Other values map linearly, so 80 becomes 0.8f.
	 */
	public static void setScreenBrightness(Activity activity, int lightness) {
		if (lightness != 50) {
			WindowManager.LayoutParams lp = activity.getWindow()
					.getAttributes();
			lp.screenBrightness = (lightness == 0 ? 1 : lightness) / 100.0f;
			activity.getWindow().setAttributes(lp);
		}
	}

	public static void setScreenOffTimeout(Activity activity, int timeout) {
		// From Android 6 a system setting may only be written once the user allowed it for the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
			return;
		}
		ContentResolver contentResolver = activity.getContentResolver();
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_OFF_TIMEOUT);
		Settings.System.putInt(contentResolver,
				Settings.System.SCREEN_OFF_TIMEOUT, timeout);
		// Notifying the setting's URI lets observers of SCREEN_OFF_TIMEOUT pick up the value just
		// written.
		contentResolver.notifyChange(uri, null);
	}

	public static int getScreenOffTimeout(Activity activity) {
		int timeout = 0;
		ContentResolver contentResolver = activity.getContentResolver();
		try {
			// Stays 0 when the setting cannot be read.
			timeout = Settings.System.getInt(contentResolver,
					Settings.System.SCREEN_OFF_TIMEOUT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeout;
	}

	// 读取html
	public static String readHtml(String fileName, boolean needProcessZip) {// fileName
																			// 文件名
																			// ，
																			// needProcessZip
																			// 是否需要解密
		Logger.debug("readHTML", "readHTML...start fileName = " + fileName);
		FileInputStream fis = null;
		String tempString = null;
		ByteArrayOutputStream byteOutputStream = null;// 字节输出流
		// The whole file is collected in 40 KB reads before decoding, because the UTF-8 text and
		// the decryption input must be complete.
		byte[] buf = new byte[1024 * 40];
		int div;
		File file = new File(fileName);
		// A missing or empty file, or any read or decryption error, makes the method return null.
		if (file.exists() && file.length() > 0) {
			try {
				Logger.debug("readHTML", "try...");
				fis = new FileInputStream(file);
				Logger.debug("readHTML", "readHTML...new FileInputStream");
				byteOutputStream = new ByteArrayOutputStream();
				while ((div = fis.read(buf)) > 0) {
					byteOutputStream.write(buf, 0, div);
				}
				buf = byteOutputStream.toByteArray();
				String content = new String(buf, "UTF-8");
				// With needProcessZip set, the text goes to DesCipher.decryptDes with
				// AppConstants.appCode, and that result is returned.
				if (needProcessZip) {
					tempString = DesCipher.decryptDes(content,
							AppConstants.appCode);
				} else {
					tempString = content;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Logger.debug("readHTML", "ex = " + ex.getMessage());
			} finally {
				try {
					if (null != fis) {
						fis.close();
					}
				} catch (IOException e) {
				}
				try {
					if (null != byteOutputStream) {
						byteOutputStream.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return tempString;
	}

	// 按目标尺寸缩小采样后解码资源图片
	public static Bitmap decodeSampledBitmap(int resId, int reqWidth,
			int reqHeight, Context context) {
		// The first pass decodes bounds only, so outWidth and outHeight are known without
		// allocating pixels. The second pass decodes with the computed sample size and RGB_565.
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), resId,
				boundsOptions);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inSampleSize = calculateInSampleSize(boundsOptions, reqWidth,
				reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(context.getResources()
				.openRawResource(resId), null, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		// Uses the smaller side's ratio. For a 1200×800 image and a 300×200 target, width exceeds
		// height, so the result is round(800/200) = 4. An image already within both limits gives
		// 1.
		if (height > reqHeight || width > reqWidth) {
			if (width > height) {
				return Math.round((float) height / reqHeight);
			}
			return Math.round((float) width / reqWidth);
		}
		return 1;
	}

}
