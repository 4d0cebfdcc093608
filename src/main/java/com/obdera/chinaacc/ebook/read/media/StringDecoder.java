/*
 * Reads one atom per writeLine call and writes up to three bytes; EndOfDataException reports the
 * last, short or padded atom.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;

/**
 * Decodes the Base64 text StringEncoder writes: 4-character atoms, 72 characters a line; line
 * breaks between atoms are skipped.
 */
public class StringDecoder extends BlockDecoder {

	@Override
	protected int getLineLength() {
		return 72;
	}

	@Override
	protected int getChunkSize() {
		return 4;
	}

	@Override
	protected void writeLine(PushbackInputStream pb, OutputStream e, int length) throws IOException {
		int[] v = new int[4];
		int n = 0;
		while (n < 4) {
			int ch = pb.read();
			if (ch == -1) {
				break;
			}
			// Whitespace is skipped anywhere, even inside an atom.
			if (ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t') {
				continue;
			}
			// '=' becomes -1; any other character outside the alphabet makes value throw
			// IOException.
			v[n++] = ch == '=' ? -1 : value(ch);
		}
		if (n < 2 || v[0] < 0 || v[1] < 0) {
			throw new EndOfDataException();
		}
		// "TWE=" gives 19, 22, 4, -1, so the bytes are (19<<2)|(22>>>4) = 77 and
		// ((22<<4)&0xf0)|(4>>>2) = 97; the padded fourth character adds none.
		e.write((v[0] << 2) | (v[1] >>> 4));
		if (n > 2 && v[2] >= 0) {
			e.write(((v[1] << 4) & 0xf0) | (v[2] >>> 2));
			if (n > 3 && v[3] >= 0) {
				e.write(((v[2] << 6) & 0xc0) | v[3]);
			}
		}
		// This is thrown after writing, so the bytes of a final short atom are kept.
		if (n < 4 || v[2] < 0 || v[3] < 0) {
			throw new EndOfDataException();
		}
	}

	private static int value(int ch) throws IOException {
		if (ch >= 'A' && ch <= 'Z') {
			return ch - 'A';
		} else if (ch >= 'a' && ch <= 'z') {
			return ch - 'a' + 26;
		} else if (ch >= '0' && ch <= '9') {
			return ch - '0' + 52;
		} else if (ch == '+') {
			return 62;
		} else if (ch == '/') {
			return 63;
		}
		throw new IOException("not a Base64 character: " + (char) ch);
	}
}
