/*
 * Hands characters to a tokenizer one at a time, decodes backslash-u escapes and records the line
 * and column of every character so that token positions can be reported. Raw text is read from a
 * Reader into a 4096-character read buffer through fillBuffer and readRawChar.
 * readUnicodeAwareChar decodes it into the circular charBuffer, with the parallel arrays
 * bufferLines and bufferColumns. nextChar starts a token at tokenStart, and getImage and getSuffix
 * read the token back. backup pushes characters back so that later reads replay them from
 * charBuffer instead of the Reader. adjustBuffer and expandBuffer keep the current token intact
 * when writing reaches the limit.
 */
package com.welvatec.cloveretl.data.cobol;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * Character stream where the escape (<code>\</code>) character is processed
 * along with the following character, so that unicode escapes (a backslash,
 * the letter u and four hexadecimal digits) are decoded.
 * Read characters are kept in a circular buffer together with their line and
 * column numbers.
 */
public class LineTrackingCharStream {

    public static final boolean debugFlag = false;
    
	/** Current buffer cursor position. */
	public int bufferPos = -1;
	/**
	 * Length of charBuffer and of both position arrays; expandBuffer raises it by 2048 each time.
	 */
	int bufferSize;
	/**
	 * Slot at which readUnicodeAwareChar must call adjustBuffer before writing. It equals
	 * bufferSize while the buffer is free to its end, or tokenStart after writing wraps round, so
	 * that the current token is not overwritten.
	 */
	int refillLimit;
	int tokenStart;
	protected int[] bufferLines;
	protected int[] bufferColumns;
	protected int column = 0;
	protected int line = 1;
	/**
	 * A line break is applied to the character after CR or LF, so the break character keeps the
	 * old line number, and CR LF counts as one break.
	 */
	protected boolean prevCharIsCR = false;
	protected boolean prevCharIsLF = false;

	/**
	 * Maps '0'-'9', 'a'-'f' and 'A'-'F' to 0-15; readUnicodeAwareChar turns the IOException for
	 * any other character into an Error.
	 */
	static final int hexDigitValue(char ch) throws IOException {
		switch (ch) {
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		case 'A':
		case 'a':
			return 10;
		case 'B':
		case 'b':
			return 11;
		case 'C':
		case 'c':
			return 12;
		case 'D':
		case 'd':
			return 13;
		case 'E':
		case 'e':
			return 14;
		case 'F':
		case 'f':
			return 15;
		}
		throw new IOException();
	}

	/**
	 * Reader object to read characters from.
	 */
	protected Reader inputReader;
	/**
	 * Buffer used to read file content.
	 */
	protected char[] readBuffer;
	protected char[] charBuffer;
	/** Number of valid characters in read buffer. */
	protected int readCount = 0;
	/** Current position in read buffer. */
	protected int readPos = -1;
	/**
	 * Characters that backup has returned; this many reads replay charBuffer before any new input
	 * is read.
	 */
	protected int backedUpCount = 0;
	protected int tabSize = 8;

	protected void setTabSize(int i) {
		tabSize = i;
	}

	protected int getTabSize(int i) {
		return tabSize;
	}

	/**
	 * Reallocates larger buffer and copies content of old buffer to it.
	 */
	protected void expandBuffer(boolean wrapAround) {
		// Each new array is 2048 slots larger, and the live token is copied to index 0. With
		// wrapAround the token runs from tokenStart to the end and then from 0 to bufferPos-1. For
		// example, size 4096, tokenStart 4000 and bufferPos 50 copy 96 and then 50 characters,
		// giving a new bufferPos of 146.
		char[] newBuffer = new char[bufferSize + 2048];
		int[] newBufferLine = new int[bufferSize + 2048];
		int[] newBufferColumn = new int[bufferSize + 2048];

		try {
			if (wrapAround) {
				System.arraycopy(charBuffer, tokenStart, newBuffer, 0, bufferSize - tokenStart);
				System.arraycopy(charBuffer, 0, newBuffer, bufferSize - tokenStart, bufferPos);
				charBuffer = newBuffer;

				System.arraycopy(bufferLines, tokenStart, newBufferLine, 0, bufferSize - tokenStart);
				System.arraycopy(bufferLines, 0, newBufferLine, bufferSize - tokenStart, bufferPos);
				bufferLines = newBufferLine;

				System.arraycopy(bufferColumns, tokenStart, newBufferColumn, 0, bufferSize - tokenStart);
				System.arraycopy(bufferColumns, 0, newBufferColumn, bufferSize - tokenStart, bufferPos);
				bufferColumns = newBufferColumn;

				bufferPos += bufferSize - tokenStart;
			} else {
				System.arraycopy(charBuffer, tokenStart, newBuffer, 0, bufferSize - tokenStart);
				charBuffer = newBuffer;

				System.arraycopy(bufferLines, tokenStart, newBufferLine, 0, bufferSize - tokenStart);
				bufferLines = newBufferLine;

				System.arraycopy(bufferColumns, tokenStart, newBufferColumn, 0, bufferSize - tokenStart);
				bufferColumns = newBufferColumn;

				bufferPos -= tokenStart;
			}
		} catch (Throwable t) {
			throw new Error(t.getMessage());
		}

		// The buffer is now free up to its new end, and the token starts at 0.
		refillLimit = bufferSize += 2048;
		tokenStart = 0;
	}

	/**
	 * Reads next block of characters into read buffer.
	 * 
	 * @throws IOException
	 *             in case of read error
	 */
	protected void fillBuffer() throws IOException {
		// Once all 4096 slots are consumed, the read buffer starts over at 0. Otherwise new text
		// is appended after readCount, and readPos keeps indexing the same array.
		if (readCount == 4096) {
			readPos = 0;
			readCount = 0;
		}

		try {
			int i;
			// End of input is reported as an IOException after closing the reader.
			if ((i = inputReader.read(readBuffer, readCount, 4096 - readCount)) == -1) {
				inputReader.close();
				throw new IOException();
			} else
				readCount += i;
		} catch (IOException e) {
			// The slot reserved for the character that could not be read is given back, wrapping
			// below 0 through backup(0). If it was the only slot, it gets the current position so
			// that the position getters still return values.
			if (bufferPos != 0) {
				--bufferPos;
				backup(0);
			} else {
				bufferLines[bufferPos] = line;
				bufferColumns[bufferPos] = column;
			}
			throw e;
		}
	}

	/**
	 * Returns one raw character (taken from read buffer)
	 * 
	 * @return character read from buffer
	 */
	protected char readRawChar() throws IOException {
		if (++readPos >= readCount)// Next position is after current
			// buffer content.
			fillBuffer();
		return readBuffer[readPos];
	}

	/**
	 * Starts a new token and returns its first character.
	 * 
	 * @return a single character.
	 * @exception IOException
	 *                thrown in case of errors
	 */
	public char nextChar() throws IOException {
		// When characters were backed up, the new token begins at the first one replayed, and the
		// cursor wraps at bufferSize.
		if (backedUpCount > 0) {
			--backedUpCount;
			if (++bufferPos == bufferSize)
				bufferPos = 0;
			tokenStart = bufferPos;
			return charBuffer[bufferPos];
		}

		// New token starts at the beginning of the buffer.
		tokenStart = 0;
		// With nothing to replay, the buffer only has to hold the new token, so writing restarts
		// at slot 0.
		bufferPos = -1;
		return readUnicodeAwareChar();
	}

	/**
	 * Reposition the "start" value into buffer.
	 */
	protected void adjustBuffer() {
		// When the end is reached and the token starts beyond 2048, writing wraps to 0 up to
		// tokenStart; otherwise the buffer grows. After a wrap, the limit moves to the end if the
		// token now starts below it, or the buffer grows if fewer than 2048 free slots remain
		// before the token. In any other case, writing may go on up to tokenStart.
		if (refillLimit == bufferSize) {
			if (tokenStart > 2048) {
				bufferPos = 0;
				refillLimit = tokenStart;
			} else
				expandBuffer(false);
		} else if (refillLimit > tokenStart)
			refillLimit = bufferSize;
		else if (tokenStart - refillLimit < 2048)
			expandBuffer(true);
		else
			refillLimit = tokenStart;
	}

	/**
	 * Updates line and column tracking for the given character.
	 */
	protected void updateLineColumn(char c) {
		column++;

		if (prevCharIsLF) {
			prevCharIsLF = false;
			// The assignment sets column to 1 and adds that 1 to line.
			line += (column = 1);
		} else if (prevCharIsCR) {
			prevCharIsCR = false;
			if (c == '\n') {
				prevCharIsLF = true;
			} else
				line += (column = 1);
		}

		switch (c) {
		case '\r':
			prevCharIsCR = true;
			break;
		case '\n':
			prevCharIsLF = true;
			break;
		case '\t':
			column--;
			// A tab ends at the next multiple of tabSize. For example, with column 2 before the
			// tab and tabSize 8, the count goes to 3, back to 2, and then 2 + (8 - 2) = 8, so the
			// next character is at column 9.
			column += (tabSize - (column % tabSize));
			break;
		default:
			break;
		}

		bufferLines[bufferPos] = line;
		bufferColumns[bufferPos] = column;
	}

	/**
	 * Read a character from stream and performs requested init operations.
	 * Handles, e.g., unicode conversion.
	 * 
	 * @return a character
	 */
	public char readUnicodeAwareChar() throws IOException {
		char ch;
		if (backedUpCount > 0) {
			--backedUpCount;
			if (++bufferPos == bufferSize)
				bufferPos = 0;
			return charBuffer[bufferPos];
		}

		if (++bufferPos == refillLimit)
			adjustBuffer();

		// The raw character is stored before the check, so a plain character needs no more work.
		if ((charBuffer[bufferPos] = readRawChar()) != '\\') {
			updateLineColumn(charBuffer[bufferPos]);
			return charBuffer[bufferPos];
		}

		char nextChar;
		updateLineColumn(charBuffer[bufferPos]);
		// A backslash-u escape is decoded only when the 'u' follows an odd number of backslashes;
		// an even run is made of literal pairs.
		int backSlashCnt = 1;

		for (;;) // Read all the backslashes
		{
			if (++bufferPos == refillLimit)
				adjustBuffer();

			try {
				if ((nextChar = charBuffer[bufferPos] = readRawChar()) != '\\') {
					updateLineColumn(nextChar);
					if (nextChar != 'u' || (backSlashCnt & 1) != 1) {
						// Returns the first backslash and replays the other backslashes and the
						// final character. For "\x", bufferPos moves back from x to the backslash
						// with one character backed up.
						backup(backSlashCnt);
						return '\\';
					}

					// Steps back onto the last backslash's slot so that the decoded character
					// replaces it.
					if (--bufferPos < 0)
						bufferPos = bufferSize - 1;
					break;
				}
			} catch (IOException e) {
				// If input ends after a run of backslashes, one backslash is returned and the rest
				// are replayed.
				if (backSlashCnt > 1)
					backup(backSlashCnt - 1);
				return '\\';
			}

			updateLineColumn(nextChar);
			backSlashCnt++;
		}

		try {
			// Repeated u's are accepted, and each one adds a column.
			while ((ch = readRawChar()) == 'u') {
				column++;
			}

			charBuffer[bufferPos] = ch = (char) (hexDigitValue(ch) << 12 | hexDigitValue(readRawChar()) << 8 | hexDigitValue(readRawChar()) << 4 | hexDigitValue(readRawChar()));
            
			column += 4;
		} catch (IOException e) {
			// A non-hex character, or the end of input inside an escape, raises an Error that
			// reports the position.
			throw new Error("Invalid escape character at line " + line + " column " + column + ".");
		}

		if (backSlashCnt == 1)
			return ch;
		else {
			// Example: three backslashes and then u0041 return a backslash now, and then the
			// second backslash and 'A' from the buffer.
			backup(backSlashCnt - 1);
			return '\\';
		}
	}

	/**
	 * @deprecated @see JavaCC#getColumn.
	 */
	@Deprecated
	public int getColumn() {
		return bufferColumns[bufferPos];
	}

	/**
	 * @deprecated @see JavaCC#getLine.
	 */
	@Deprecated
	public int getLine() {
		return bufferLines[bufferPos];
	}

	/**
	 * Get token end column number.
	 */
	public int getEndColumn() {
		// bufferPos is the last character read, so the end position is that character's entry.
		return bufferColumns[bufferPos];
	}

	/**
	 * Get token end line number.
	 */
	public int getEndLine() {
		return bufferLines[bufferPos];
	}

	/**
	 * Get token beginning column number.
	 */
	public int getBeginColumn() {
		return bufferColumns[tokenStart];
	}

	/**
	 * Get token beginning line number.
	 */
	public int getBeginLine() {
		return bufferLines[tokenStart];
	}

	/**
	 * Backup cursor given length.
	 */
	public void backup(int amount) {

		backedUpCount += amount;
		// The cursor wraps backwards round the circular buffer. For example, bufferPos 1 with
		// amount 3 and size 4096 gives 4094.
		if ((bufferPos -= amount) < 0)
			bufferPos += bufferSize;
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(Reader dstream, int startline, int startcolumn, int buffersize) {
		inputReader = dstream;
		line = startline;
		// One less, because updateLineColumn adds 1 before storing, so the first character gets
		// startcolumn.
		column = startcolumn - 1;

		bufferSize = buffersize;
		refillLimit = buffersize;
		charBuffer = new char[buffersize];
		bufferLines = new int[buffersize];
		bufferColumns = new int[buffersize];
		// fillBuffer relies on the read buffer holding exactly 4096 characters.
		readBuffer = new char[4096];
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(Reader dstream, int startline, int startcolumn) {
		this(dstream, startline, startcolumn, 4096);
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(Reader dstream) {
		this(dstream, 1, 1, 4096);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(Reader dstream, int startline, int startcolumn, int buffersize) {
		inputReader = dstream;
		line = startline;
		column = startcolumn - 1;

		// Arrays are reused when the size matches; only the cursor and counters are reset below.
		if (charBuffer == null || buffersize != charBuffer.length) {
			bufferSize = buffersize;
			refillLimit = buffersize;
			charBuffer = new char[buffersize];
			bufferLines = new int[buffersize];
			bufferColumns = new int[buffersize];
			readBuffer = new char[4096];
		}
		prevCharIsCR = false;
		prevCharIsLF = false;
		readCount = backedUpCount = tokenStart = 0;
		bufferPos = readPos = -1;
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(Reader dstream, int startline, int startcolumn) {
		reInit(dstream, startline, startcolumn, 4096);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(Reader dstream) {
		reInit(dstream, 1, 1, 4096);
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(InputStream dstream, String encoding, int startline, int startcolumn, int buffersize) throws UnsupportedEncodingException {
		// A null encoding makes InputStreamReader use the platform default charset.
		this((encoding == null) ? new InputStreamReader(dstream) : new InputStreamReader(dstream, encoding), startline, startcolumn, buffersize);
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(InputStream dstream, int startline, int startcolumn, int buffersize) {
		this(new InputStreamReader(dstream), startline, startcolumn, buffersize);

	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(InputStream dstream, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException {
		this(dstream, encoding, startline, startcolumn, 4096);
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(InputStream dstream, int startline, int startcolumn) {
		this(dstream, startline, startcolumn, 4096);
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(InputStream dstream, String encoding) throws UnsupportedEncodingException {
		this(dstream, encoding, 1, 1, 4096);
	}

	/**
	 * Constructor.
	 */
	public LineTrackingCharStream(InputStream dstream) {
		this(dstream, 1, 1, 4096);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(InputStream dstream, String encoding, int startline, int startcolumn, int buffersize) throws UnsupportedEncodingException {
		reInit((encoding == null) ? new InputStreamReader(dstream) : new InputStreamReader(dstream, encoding), startline, startcolumn, buffersize);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(InputStream dstream, int startline, int startcolumn, int buffersize) {
		reInit(new InputStreamReader(dstream), startline, startcolumn, buffersize);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(InputStream dstream, String encoding, int startline, int startcolumn) throws UnsupportedEncodingException {
		reInit(dstream, encoding, startline, startcolumn, 4096);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(InputStream dstream, int startline, int startcolumn) {
		reInit(dstream, startline, startcolumn, 4096);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(InputStream dstream, String encoding) throws UnsupportedEncodingException {
		reInit(dstream, encoding, 1, 1, 4096);
	}

	/**
	 * Reinitialize.
	 */
	public void reInit(InputStream dstream) {
		reInit(dstream, 1, 1, 4096);
	}

	/**
	 * Get token literal value.
	 */
	public String getImage() {
		// The token runs from tokenStart to bufferPos inclusive. When it wraps, the tail and the
		// head are joined; for example, size 4096, start 4094 and end 1 give slots 4094, 4095, 0
		// and 1.
		if (bufferPos >= tokenStart)
			return new String(charBuffer, tokenStart, bufferPos - tokenStart + 1);
		else
			return new String(charBuffer, tokenStart, bufferSize - tokenStart) + new String(charBuffer, 0, bufferPos + 1);
	}

	/**
	 * Get the suffix.
	 */
	public char[] getSuffix(int len) {
		char[] ret = new char[len];

		// Returns the last len characters ending at bufferPos. For example, bufferPos 1 and len 4
		// take 4094 and 4095 and then 0 and 1.
		if (bufferPos + 1 >= len)
			System.arraycopy(charBuffer, bufferPos - len + 1, ret, 0, len);
		else {
			System.arraycopy(charBuffer, bufferSize - (len - bufferPos - 1), ret, 0, len - bufferPos - 1);
			System.arraycopy(charBuffer, 0, ret, len - bufferPos - 1, bufferPos + 1);
		}

		return ret;
	}

	/**
	 * Set buffers back to null when finished.
	 */
	public void releaseBuffers() {
		// After this call, any read or position query would meet null arrays.
		charBuffer = null;
		bufferLines = null;
		bufferColumns = null;
		readBuffer = null;
	}

	/**
	 * Method to adjust line and column numbers for the start of a token.<BR>
	 */
	public void adjustBeginLineColumns(int newLine, int newCol) {
		int start = tokenStart;
		int len;

		if (bufferPos >= tokenStart) {
			// len covers the token and any backed-up characters after it.
			len = bufferPos - tokenStart + backedUpCount + 1;
		} else {
			len = bufferSize - tokenStart + bufferPos + 1 + backedUpCount;
		}

		int i = 0, j = 0, k = 0;
		int nextColDiff = 0, columnDiff = 0;

		// While characters share a line with the next one, they are moved to newLine, and columns
		// shift so that the original gaps between them are kept.
		while (i < len && bufferLines[j = start % bufferSize] == bufferLines[++start % bufferSize]) {
			bufferLines[j] = newLine;
			nextColDiff = columnDiff + bufferColumns[start % bufferSize] - bufferColumns[j];
			bufferColumns[j] = newCol + columnDiff;
			columnDiff = nextColDiff;
			i++;
		}

		// From the first line change on, only line numbers are rewritten, rising by one at each
		// original change; later columns are left as they were.
		if (i < len) {
			bufferLines[j] = newLine++;
			bufferColumns[j] = newCol + columnDiff;

			while (i++ < len) {
				if (bufferLines[j = start % bufferSize] != bufferLines[++start % bufferSize])
					bufferLines[j] = newLine++;
				else
					bufferLines[j] = newLine;
			}
		}

		// Tracking continues from the last renumbered character.
		line = bufferLines[j];
		column = bufferColumns[j];
	}

}
