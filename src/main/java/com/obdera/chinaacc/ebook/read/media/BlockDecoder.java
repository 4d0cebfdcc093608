/*
 * Abstract template that decodes a stream line by line. decodeStream wraps the input in one
 * PushbackInputStream shared by every hook, calls writeHeader once, then repeatedly asks
 * readLineLength for the next line's size and feeds that line to writeLine in pieces no larger
 * than getChunkSize, calling onBlockEnd after each line. The loop has no exit of its own: it stops
 * only when a hook throws EndOfDataException, which leads to writeFooter, while any other
 * IOException propagates with no footer written.
 */
package com.obdera.chinaacc.ebook.read.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

public abstract class BlockDecoder {
	/** Return the number of bytes that make up one line. */
	protected abstract int getLineLength();

	/** Return the chunk size to be read during decoding. */
	protected abstract int getChunkSize();

	/** Decode the header. */
	protected void writeHeader(PushbackInputStream pb, OutputStream e) throws IOException {
	}

	/** Decode the footer. */
	protected void writeFooter(PushbackInputStream pb, OutputStream e) throws IOException {
	}

	/**
	 * Finds the number of characters in the next line. This method moves the stream so that the first character at the start of every line is ready for
	 * reading.
	 */
	protected int readLineLength(PushbackInputStream pb, OutputStream e) throws IOException {
		return getLineLength();
	}

	/** Decode the end of the block. */
	protected void onBlockEnd(PushbackInputStream pb, OutputStream e) throws IOException {
	}

	/**
	 * Decodes one chunk of the given length. The default implementation signals the end of the data.
	 */
	protected void writeLine(PushbackInputStream pb, OutputStream e, int length) throws IOException {
		throw new EndOfDataException();
	}

	/** Read length bytes from a stream. */
	protected int readBytes(InputStream in, byte b[], int offset, int length) throws IOException {
		// Reads one byte at a time so a short stream gives a partial count: -1 only if the very
		// first read hits end of stream, otherwise the number of bytes actually stored from offset
		// onward.
		int i;
		for (i = 0; i < length; i++) {
			int input = in.read();
			if (input != -1) {
				b[i + offset] = (byte) input;
			} else {
				return (i == 0 ? -1 : i);
			}
		}
		return length;
	}

	/** Decode with block size. */
	public void decodeStream(InputStream in, OutputStream e) throws IOException {
		int chunkIndex = 0;
		PushbackInputStream pb = new PushbackInputStream(in);
		writeHeader(pb, e);
		try {
			int totalBytes = 0;
			while (true) {
				// read the line length
				int lineLength = readLineLength(pb, e);
				// write every chunk of getChunkSize() elements till reaches the end of line
				// last chunk will be read until (line length - written) elements
				for (chunkIndex = 0; chunkIndex + this.getChunkSize() < lineLength; chunkIndex += this.getChunkSize()) {
					// Full chunks are written while a whole chunk still leaves bytes over. With
					// chunk size 4 and line length 10, this writes at 0 and 4 and stops at
					// chunkIndex 8, and the else branch below writes the last 2. With length 8,
					// the loop writes once and the exact-fit branch writes the second 4.
					writeLine(pb, e, this.getChunkSize());
					totalBytes += this.getChunkSize();
				}
				if (chunkIndex + this.getChunkSize() == lineLength) {
					writeLine(pb, e, this.getChunkSize());
					totalBytes += this.getChunkSize();
				} else {
					writeLine(pb, e, (lineLength - chunkIndex));
					totalBytes += lineLength - chunkIndex;
				}
				onBlockEnd(pb, e);
			}
		} catch (EndOfDataException ex) {
			writeFooter(pb, e);
		}
		return;
	}

	/*
	 * decode a string into bytes
	 */
	public byte[] decodeString(String str) throws IOException {
		InputStream in = new ByteArrayInputStream(str.getBytes());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		this.decodeStream(in, bos);
		return bos.toByteArray();
	}
}
