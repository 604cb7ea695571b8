// Stand-in of the engine (the host): the reading end of an edge.
package org.jetel.graph;

import java.io.IOException;

import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;

public interface InputPort {

	/** Reads the next record into the given one; null at end of data. */
	DataRecord readRecord(DataRecord record) throws IOException, InterruptedException;

	boolean isEOF();

	DataRecordMetadata getMetadata();

	int getInputPortNumber();

	long getInputRecordCounter();
}
