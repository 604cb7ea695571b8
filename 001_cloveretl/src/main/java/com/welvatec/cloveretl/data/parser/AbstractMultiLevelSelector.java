package com.welvatec.cloveretl.data.parser;

import java.nio.BufferUnderflowException;
import java.nio.CharBuffer;
import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Defaults for selectors: one look-ahead character, no offset between records, and postProcess
 * does nothing.
 */
public abstract class AbstractMultiLevelSelector implements MultiLevelSelector {

	int lookAheadCharacters = 1;
	int nextRecordOffset = 0;
	DataRecordMetadata[] metadataPool;
	Properties properties;
	
	@Override
	public void init(DataRecordMetadata[] metadataPool, Properties properties) throws ComponentNotReadyException {
		// reset runs before the pool is stored, so an overriding reset cannot rely on metadataPool
		// or properties.
		reset();
		this.metadataPool = metadataPool;
		this.properties = properties;	
	}
	
	@Override
	public void resetRecord() {
		setNextRecordOffset(0);
		setLookAheadCharacters(1);
	}

	@Override
	public void postProcess(int recordIndex, DataRecord[] dataRecords) {
		// Ignore
	}
	
	@Override
	public int lookAheadCharacters() {
		return lookAheadCharacters;
	}

	@Override
	public int nextRecordOffset() {
		return nextRecordOffset;
	}

	/**
	 * Recovery works only when every metadata is delimited and all share one record delimiter. An
	 * empty pool throws at the final null check.
	 */
	@Override
	public int recoverToNextRecord(CharBuffer buffer)
	throws BadDataFormatException {
        // Store the chars for the delimiter in a list as we need them to detect the end of line.                
        String recordDelimiter = null; 
        for (DataRecordMetadata metadata : metadataPool) {
        	if ('D' != metadata.getRecType()) {
        		throw new BadDataFormatException("Cannot safely recover - metadata contain non-delimited type");
        	}
        	if (metadata.getRecordDelimiter() == null) {
        		throw new BadDataFormatException("Metadata contain no default record delimiter");
        	}
        	if (recordDelimiter == null) {
        		recordDelimiter = metadata.getRecordDelimiter();
        	} else if (!recordDelimiter.equals(metadata.getRecordDelimiter())) {
        		// Only one common record delimiter is supported
        		throw new BadDataFormatException("Ambiguous records delimiters found"); 
        	}
        }
        if (recordDelimiter == null) {
        	throw new BadDataFormatException("Metadata contain no default record delimiter"); 
        }

        // Counts how many leading delimiter characters have been matched so far.
        int match = 0;
        final char[] delim = new char[recordDelimiter.length()];
        recordDelimiter.getChars(0, recordDelimiter.length(), delim, 0);

        try {
        	do {
        		// Consumes the buffer. On success, its position sits just past the delimiter, and
        		// that position marks where the next record starts.
        		char c = buffer.get();
        		if (c==delim[match]) {
        			// matched - get ready to check the delimiter matching
        			match++; 
        		} else {
        			match = (c == delim[0]) ? 1 : 0; // not matched: the character may start the delimiter again
        		}
        	} while (match!=delim.length); // until the whole delimiter is matched
        } catch (BufferUnderflowException e) {
        	// Characters read before the underflow stay consumed.
        	return MORE_DATA; // the pattern was not matched till the end of the buffer, so get some more data
        }
        return 0;
	}

	@Override
	public void reset() {
		resetRecord();
	}

	@Override
	public void finished() {
		// Everything ok, do nothing
	}

	public void setLookAheadCharacters(int lookAheadCharacters) {
		this.lookAheadCharacters = lookAheadCharacters;
	}

	public void setNextRecordOffset(int nextRecordOffset) {
		this.nextRecordOffset = nextRecordOffset;
	}

	public DataRecordMetadata[] getMetadataPool() {
		return metadataPool;
	}

	public Properties getProperties() {
		return properties;
	}
}
