// Stands in for the maker's in-house framework (not served by any registry): only the members the app calls.
package com.obdera.encode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * In-place encryption of local video files. An encrypted file is the 8-byte marker MARKER followed
 * by the plain bytes, each XORed with the key stream: byte p of the plain data with
 * keyStream(key)[p % 16], where keyStream is the MD5 of the UTF-8 key text. The stream depends only
 * on the plain position, so any range can be decrypted on its own (EncodeProxy relies on that).
 * Return codes: isEncode 1 encrypted / 0 plain / -1 unreadable; Encodefile4self and Decodefile
 * 0 done / 1 nothing to do (already in that state) / -1 failed.
 */
public class Encode {

	public static final byte[] MARKER = { '#', 'E', 'N', 'C', '-', 'V', '1', '#' };

	public static int isEncode(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] head = new byte[MARKER.length];
			int n = readFully(in, head);
			return n == MARKER.length && isMarker(head) ? 1 : 0;
		} catch (IOException e) {
			return -1;
		} finally {
			close(in);
		}
	}

	public static int Encodefile4self(String path, String key) {
		int state = isEncode(path);
		if (state != 0) {
			return state == 1 ? 1 : -1;
		}
		return rewrite(path, key, true);
	}

	public static int Decodefile(String path, String key) {
		int state = isEncode(path);
		if (state != 1) {
			return state == 0 ? 1 : -1;
		}
		return rewrite(path, key, false);
	}

	/** The 16-byte key stream of a key text. */
	public static byte[] keyStream(String key) {
		try {
			return MessageDigest.getInstance("MD5").digest((key == null ? "" : key).getBytes("UTF-8"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** XORs buf[off..off+len) in place, where buf[off] is plain position pos. */
	public static void apply(byte[] stream, long pos, byte[] buf, int off, int len) {
		for (int i = 0; i < len; i++) {
			buf[off + i] ^= stream[(int) ((pos + i) % stream.length)];
		}
	}

	static boolean isMarker(byte[] head) {
		for (int i = 0; i < MARKER.length; i++) {
			if (head[i] != MARKER[i]) {
				return false;
			}
		}
		return true;
	}

	private static int rewrite(String path, String key, boolean encrypt) {
		File src = new File(path);
		File tmp = new File(path + ".enc.tmp");
		byte[] stream = keyStream(key);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(tmp);
			if (encrypt) {
				out.write(MARKER);
			} else if (in.skip(MARKER.length) != MARKER.length) {
				return -1;
			}
			byte[] buf = new byte[64 * 1024];
			long pos = 0;
			int n;
			while ((n = in.read(buf)) > 0) {
				apply(stream, pos, buf, 0, n);
				out.write(buf, 0, n);
				pos += n;
			}
			out.close();
			out = null;
			in.close();
			in = null;
			if (!src.delete() || !tmp.renameTo(src)) {
				return -1;
			}
			return 0;
		} catch (IOException e) {
			return -1;
		} finally {
			close(in);
			close(out);
			tmp.delete();
		}
	}

	static int readFully(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		while (total < buf.length) {
			int n = in.read(buf, total, buf.length - total);
			if (n < 0) {
				break;
			}
			total += n;
		}
		return total;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
