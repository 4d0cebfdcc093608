// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/** External storage checks. */
public class StorageUtils {

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasSdCard() {
		return isSdCardAvailable();
	}

	/** Whether the file system holding path (or its nearest existing parent) has at least the given megabytes free. */
	public static boolean hasFreeSpace(int megabytes, String path) {
		File file = path == null ? null : new File(path);
		while (file != null && !file.exists()) {
			file = file.getParentFile();
		}
		if (file == null) {
			return false;
		}
		StatFs stat = new StatFs(file.getAbsolutePath());
		return stat.getAvailableBytes() >= (long) megabytes * 1024 * 1024;
	}

	/** Whether the text is set and at most maxLength characters long. */
	public static boolean checkLength(String text, int maxLength) {
		return text != null && text.length() <= maxLength;
	}
}
