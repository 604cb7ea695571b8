package com.welvatec.cloveretl.data.parser;

import java.nio.CharBuffer;
import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * If the reader can be configured with several output of the parsing,
 * the configured selector will be called with the CharBuffer
 * containing the unprocessed text and the pool of data records which
 * can be filled. The selector returns the index of the data record to be filled.
 * 
 * Attributes lookAheadCharacters and nextRecordOffset may be used to
 * tell the parser the number look ahead characters and the number of
 * characters to be skipped between records.
 * 
 */
public interface MultiLevelSelector {

	/**
	 * Returned when the selector cannot recognize the input.
	 */
	public final static int UNKNOWN_DATA = -1;

	/**
	 * Returned when the buffer has been read to the end and more data
	 * is needed to make a decision.
	 */
	public final static int MORE_DATA = -2;

	/**
	 * Initialize the selector with a data record metadata pool and optional properties.
	 * Please keep in mind that only readonly operations should be performed with the pool.
	 *  
	 * @param metadataPool
	 * @param properties
	 */
	public void init(DataRecordMetadata[] metadataPool, Properties properties)
	throws ComponentNotReadyException;
	
	/**
	 * Main method of the component. Returns the index to be used for
	 * filling a data record or a negative value in case of a problem.
	 * A negative value might be UNKNOWN_DATA (-1) when the selector could
	 * not recognize the input and cannot decide what to return next,
	 * MORE_DATA (-2) means there is nor enough characters in the buffer to
	 * make a decision.
	 */
	public int choose(CharBuffer buffer, DataRecord[] recordsPool);
	
	/**
	 * Method to be called when a record offset computed by method nextRecordOffset was skipped.
	 */
	public void resetRecord();

	/**
	 * Method to be called after the data record has been filled with data but it has not been used yet
	 * in the input. Can be used to perform additional operations with the filled record, e.g. use it to
	 * set another record's field, etc.  
	 * 
	 * @param bufferIndex the index returned by the method choose
	 * @param recordsBuffer the buffer that has been passed to the method choose
	 */
	public void postProcess(int bufferIndex, DataRecord[] recordsBuffer);
	
	/**
	 * @return The number of characters to read ahead while looking
	 * for the next record.
	 */
	public int lookAheadCharacters();

	/**
	 * @return The number of characters to be skipped in the buffer after the
	 * filled record is used.
	 */
	public int nextRecordOffset();
	
	/**
	 * Try to recover to the next record known by the selector. 
	 * @param buffer the buffer to be searched for the next record
	 * @return the offset to the found next record; MORE_DATA when end of buffer is reached
	 */
	public int recoverToNextRecord(CharBuffer buffer)
	throws BadDataFormatException;
	
    /**
     * After the input has been processed using this component to parse input data, finished
     * method may be called to release any resources which are not needed anymore (e.g.
     * internal buffers, etc.)
     */
    public void finished();
	
	/**
	 * Put the selector to the initial state to be reused. 
	 * 
	 */
	public void reset();
	
}
