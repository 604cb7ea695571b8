// Stand-in of the engine (the host): reads a data source character by character, with a mark to come back to.
package org.jetel.data.parser;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import javax.naming.OperationNotSupportedException;

public interface ICharByteInputReader {

	/** What readChar gives at the end of the input. */
	int END_OF_INPUT = -1;

	/** Starts reading the channel (null: no input). */
	void setInputSource(ReadableByteChannel channel);

	/** The next character, or END_OF_INPUT. */
	int readChar() throws IOException, OperationNotSupportedException;

	/** Remembers the current position; revert comes back to it. */
	void mark();

	/** Goes back to the last mark, so that the characters read since are read again; clears the mark. */
	void revert();

	/** Whether no character is left to read. */
	boolean isEndOfInput();
}
