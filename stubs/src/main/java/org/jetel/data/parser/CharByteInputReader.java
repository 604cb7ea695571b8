// Stand-in of the engine (the host): decodes a byte channel with a charset and reads it character by character.
package org.jetel.data.parser;

import java.io.IOException;
import java.io.Reader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Keeps the characters read since the mark, so that revert can give them again. This stand-in
 * offers character reads only.
 */
public class CharByteInputReader implements ICharByteInputReader {

	private final Charset charset;
	private final char[] chunk = new char[4096];
	private final StringBuilder buffer = new StringBuilder();
	private Reader reader;
	private int position;
	private int mark = -1;

	private CharByteInputReader(Charset charset) {
		this.charset = charset;
	}

	/** A reader that decodes with the charset. */
	public static CharByteInputReader createInputReader(DataRecordMetadata[] metadata, Charset charset, boolean needByteInput,
			boolean needCharInput) {
		return new CharByteInputReader(charset);
	}

	@Override
	public void setInputSource(ReadableByteChannel channel) {
		reader = channel != null ? Channels.newReader(channel, charset.newDecoder(), -1) : null;
		buffer.setLength(0);
		position = 0;
		mark = -1;
	}

	@Override
	public int readChar() throws IOException {
		if (position == buffer.length() && !fill()) {
			return END_OF_INPUT;
		}
		return buffer.charAt(position++);
	}

	@Override
	public void mark() {
		buffer.delete(0, position);
		position = 0;
		mark = 0;
	}

	@Override
	public void revert() {
		position = mark;
		mark = -1;
	}

	@Override
	public boolean isEndOfInput() {
		try {
			return position == buffer.length() && !fill();
		} catch (IOException e) {
			throw new JetelRuntimeException("Cannot read the input: " + e.getMessage(), e);
		}
	}

	/** Decodes more characters; false at the end of the input. */
	private boolean fill() throws IOException {
		if (reader == null) {
			return false;
		}
		if (mark < 0) {
			// nothing before the position is needed any more
			buffer.setLength(0);
			position = 0;
		}
		int n = reader.read(chunk);
		if (n <= 0) {
			return false;
		}
		buffer.append(chunk, 0, n);
		return true;
	}

	/** The reader a verbose parser reads through; this stand-in passes every call on. */
	public static class DoubleMarkCharByteInputReader implements ICharByteInputReader {

		private final CharByteInputReader reader;

		public DoubleMarkCharByteInputReader(CharByteInputReader reader) {
			this.reader = reader;
		}

		@Override
		public void setInputSource(ReadableByteChannel channel) {
			reader.setInputSource(channel);
		}

		@Override
		public int readChar() throws IOException {
			return reader.readChar();
		}

		@Override
		public void mark() {
			reader.mark();
		}

		@Override
		public void revert() {
			reader.revert();
		}

		@Override
		public boolean isEndOfInput() {
			return reader.isEndOfInput();
		}
	}
}
