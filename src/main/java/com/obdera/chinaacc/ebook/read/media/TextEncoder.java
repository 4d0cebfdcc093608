/*
 * Template for block encoders. encodeStream reads the input in blocks of getBlockSize bytes, calls
 * writeLineHeader with each block's length, and passes the block to encodeChunk in pieces of
 * getLineBytes. It ends each full block with newLine and the whole output with writeSuffix.
 * initOutput must run first because newLine writes through the PrintStream it creates.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * <p>
 * Base class for encoders that turn binary data into text, block by block.
 */
public abstract class TextEncoder {

	protected PrintStream out;

	/** Return the number of bytes to be read encoding */
	protected abstract int getBlockSize();

	/** Return the number of bytes encoded per chunk */
	protected abstract int getLineBytes();

	/**
	 * Encode the bytes in buf into a character-encoded output string.
	 */
	protected abstract void encodeChunk(OutputStream o, byte[] buf, int offset, int len) throws IOException;

	/** Encode the suffix after all data */
	protected void writeSuffix(OutputStream output) throws IOException {
	}

	protected void initOutput(OutputStream output) throws IOException {
		out = new PrintStream(output);
	}

	protected void writeLineHeader(OutputStream output, int lineLen) throws IOException {
	}

	/**
	 * Similar to a newLine. Called when a line is finished
	 */
	protected void newLine(OutputStream output) throws IOException {
		out.println();
	}

	/**
	 * Reads block
	 */
	protected int readBlock(InputStream in, byte buf[]) throws IOException {
		// Returns the count filled: 0 at end of stream, and a count below buf.length means the
		// stream ended.
		int i;
		for (i = 0; i < buf.length; i++) {
			int chunk = in.read();
			if (chunk == -1) {
				return i;
			} else {
				buf[i] = (byte) chunk;
			}
		}
		return i;
	}

	/**
	 * Encode the given input stream and write the text data to outStream
	 * @param in
	 * @param output
	 * @throws IOException
	 */
	public void encodeStream(InputStream in, OutputStream output) throws IOException {
		byte buf[] = new byte[getBlockSize()];
		initOutput(output);
		for (;;) {
			// With block size 57 and line bytes 3, 60 bytes give one block of 19 chunks and a
			// newline, then a 3-byte block ends the loop. Exactly 57 bytes give one block, a
			// newline, then a 0 read. Empty input writes only the suffix.
			int bytesRead = readBlock(in, buf);
			if (bytesRead == 0) {
				break;
			}
			this.writeLineHeader(output, bytesRead);

			for (int i = 0; i < bytesRead; i += this.getLineBytes()) {
				if ((i + this.getLineBytes()) <= bytesRead) {
					this.encodeChunk(output, buf, i, this.getLineBytes());
				} else {
					this.encodeChunk(output, buf, i, bytesRead - i);
				}
			}
			if (bytesRead < getBlockSize()) {
				break;
			}
			this.newLine(output);
		}
		writeSuffix(output);
	}

	/** Encode the <i>data</i> into a Sting and return it */
	public String encodeBytes(byte[] data) {
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		try {
			encodeStream(in, tmp);
			// ISO-8859-1 maps each byte to one char, so the encoded bytes survive as they are; any
			// failure becomes an Error.
			return tmp.toString("8859_1");
		} catch (Exception ex) {
			throw new Error("CharacterEncoder.encode internal error");
		}
	}
}
