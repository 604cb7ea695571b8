// Stand-in of the engine (the host): feeds a parser the sources of a reader's fileURL, one after another.
package org.jetel.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.jetel.data.DataRecord;
import org.jetel.data.Defaults;
import org.jetel.data.parser.AbstractTextParser;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.graph.InputPort;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.property.PropertyRefResolver;

/**
 * fileURL holds sources separated by ';', as SourceIterator reads them: files, dictionary entries and
 * <code>port:$0.FIELD[:discrete]</code> (the field's value in each record of input port 0 is one source).
 * skip and numRecords count the records of all sources, skipSourceRows and numSourceRecords those of each
 * source; 0 means none and no limit. Incremental reading is not supported.
 */
public class MultiFileReader {

	private final AbstractTextParser parser;
	private final URL contextURL;
	private final String fileURL;
	private Log logger;
	private int skip;
	private int skipSourceRows;
	private int numSourceRecords;
	private int numRecords;
	private String incrementalFile;
	private InputPort inputPort;
	private String charset;
	private PropertyRefResolver propertyRefResolver;

	private Dictionary dictionary;
	private SourceIterator sources;
	private ReadableByteChannel channel;
	private int toSkip;
	private int toSkipInSource;
	private int recordCount;
	private int sourceRecordCount;

	public MultiFileReader(AbstractTextParser parser, URL contextURL, String fileURL) {
		this.parser = parser;
		this.contextURL = contextURL;
		this.fileURL = fileURL;
	}

	public void setLogger(Log logger) {
		this.logger = logger;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public void setSkipSourceRows(int skipSourceRows) {
		this.skipSourceRows = skipSourceRows;
	}

	public void setNumSourceRecords(int numSourceRecords) {
		this.numSourceRecords = numSourceRecords;
	}

	public void setNumRecords(int numRecords) {
		this.numRecords = numRecords;
	}

	public void setIncrementalFile(String incrementalFile) {
		this.incrementalFile = incrementalFile;
	}

	/** Goes with setIncrementalFile, which this stand-in refuses. */
	public void setIncrementalKey(String incrementalKey) {
	}

	public void setInputPort(InputPort inputPort) {
		this.inputPort = inputPort;
	}

	/** The charset of text taken from port fields; the default when null. */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setPropertyRefResolver(PropertyRefResolver propertyRefResolver) {
		this.propertyRefResolver = propertyRefResolver;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public void init(DataRecordMetadata metadata) throws ComponentNotReadyException {
		if (incrementalFile != null) {
			throw new ComponentNotReadyException("Incremental reading is not supported");
		}
		parser.init();
	}

	public void preExecute() throws ComponentNotReadyException {
		parser.preExecute();
		String urls = propertyRefResolver != null ? propertyRefResolver.resolveRef(fileURL) : fileURL;
		sources = new SourceIterator(contextURL, dictionary, inputPort, urls);
		toSkip = skip;
		recordCount = 0;
	}

	/** The next record of the sources; null after the last. */
	public DataRecord getNext() throws JetelException {
		while (numRecords <= 0 || recordCount < numRecords) {
			if (channel == null && !nextSource()) {
				return null;
			}
			DataRecord record = numSourceRecords <= 0 || sourceRecordCount < numSourceRecords ? parser.getNext() : null;
			if (record == null) {
				closeSource();
			} else if (toSkipInSource > 0) {
				toSkipInSource--;
			} else if (toSkip > 0) {
				toSkip--;
			} else {
				sourceRecordCount++;
				recordCount++;
				return record;
			}
		}
		return null;
	}

	/** Opens the next source and hands it to the parser; false when none is left. */
	private boolean nextSource() throws JetelException {
		try {
			if (!sources.hasNext()) {
				return false;
			}
			Object source = sources.next();
			if (source instanceof ReadableByteChannel) {
				channel = (ReadableByteChannel) source;
			} else {
				byte[] data = source instanceof byte[] ? (byte[]) source
						: String.valueOf(source).getBytes(Charset.forName(charset != null ? charset : Defaults.DataParser.DEFAULT_CHARSET_DECODER));
				channel = Channels.newChannel(new ByteArrayInputStream(data));
			}
			parser.setDataSource(channel);
		} catch (IOException | ComponentNotReadyException | InterruptedException e) {
			throw new JetelException("Cannot read the source: " + e.getMessage(), e);
		}
		toSkipInSource = skipSourceRows;
		sourceRecordCount = 0;
		return true;
	}

	private void closeSource() {
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				if (logger != null) {
					logger.warn("Cannot close the source", e);
				}
			}
			channel = null;
		}
	}

	public void postExecute() throws ComponentNotReadyException {
		closeSource();
		parser.postExecute();
	}

	public void free() throws IOException {
		closeSource();
		parser.free();
	}
}
