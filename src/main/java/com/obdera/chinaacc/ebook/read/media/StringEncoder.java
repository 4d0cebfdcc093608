/*
 * encodeChunk turns one chunk of up to three bytes into four Base64 characters.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64 text of binary data: 3-byte atoms, 57 bytes (76 characters) a line, '=' padding.
 */
public class StringEncoder extends TextEncoder {

	private static final char[] PEM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	@Override
	protected int getBlockSize() {
		return 57;
	}

	@Override
	protected int getLineBytes() {
		return 3;
	}

	@Override
	protected void encodeChunk(OutputStream o, byte[] buf, int offset, int len) throws IOException {
		// & 0xff turns a signed byte into 0..255, so the shifted values index the alphabet within
		// range.
		int a = buf[offset] & 0xff;
		int b = len > 1 ? buf[offset + 1] & 0xff : 0;
		int c = len > 2 ? buf[offset + 2] & 0xff : 0;
		o.write(PEM[a >>> 2]);
		o.write(PEM[((a << 4) & 0x30) | (b >>> 4)]);
		// Bytes 77 and 97 with len 2 give indices 19, 22, 4 and then '=', so the output is "TWE=".
		o.write(len > 1 ? PEM[((b << 2) & 0x3c) | (c >>> 6)] : '=');
		o.write(len > 2 ? PEM[c & 0x3f] : '=');
	}
}
