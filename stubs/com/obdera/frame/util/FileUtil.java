// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.frame.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File and directory helpers. */
public class FileUtil {

	/** Makes the directory (and its parents); true when it exists afterwards. */
	public static boolean createDir(String path) {
		if (path == null) {
			return false;
		}
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** Deletes a file, or a directory with everything in it. */
	public static boolean delete(String path) {
		return path != null && delete(new File(path));
	}

	/** Deletes one file. */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.delete();
	}

	/** Moves a file (rename, or copy and delete across file systems). */
	public static boolean moveFile(String from, String to) {
		File src = new File(from);
		File dest = new File(to);
		if (!src.isFile()) {
			return false;
		}
		if (dest.getParentFile() != null) {
			dest.getParentFile().mkdirs();
		}
		if (src.renameTo(dest)) {
			return true;
		}
		try {
			copy(src, dest);
			return src.delete();
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean delete(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					delete(child);
				}
			}
		}
		return file.delete();
	}

	private static void copy(File src, File dest) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			OutputStream out = new FileOutputStream(dest);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}
}
