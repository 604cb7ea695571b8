// Stand-in of the engine (the host): the base of parsers that read records from text.
package org.jetel.data.parser;

import java.io.IOException;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.IParserExceptionHandler;
import org.jetel.exception.JetelException;

public abstract class AbstractTextParser {

	protected final TextParserConfiguration cfg;
	/** Whether the parser closes its data source when done with it. */
	protected boolean releaseDataSource = true;

	public AbstractTextParser(TextParserConfiguration cfg) {
		this.cfg = cfg;
	}

	public abstract void init() throws ComponentNotReadyException;

	/** The next record; null at the end of the source. */
	public abstract DataRecord getNext() throws JetelException;

	public abstract DataRecord getNext(DataRecord record) throws JetelException;

	/** Skips up to nRec records and gives the number skipped. */
	public abstract int skip(int nRec) throws JetelException;

	/** Starts reading the source (a channel or stream); subclasses take it over. */
	public void setDataSource(Object inputDataSource) throws IOException, ComponentNotReadyException {
	}

	public abstract void setExceptionHandler(IParserExceptionHandler handler);

	public abstract void reset() throws ComponentNotReadyException;

	public abstract void close() throws IOException;

	public abstract void preExecute() throws ComponentNotReadyException;

	public abstract void postExecute() throws ComponentNotReadyException;

	public abstract void free() throws IOException;
}
