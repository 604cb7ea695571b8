// Stand-in of the engine (the host): the writing end of an edge.
package org.jetel.graph;

import java.io.IOException;

import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;

public interface OutputPort {

	/** Writes a copy of the record. */
	void writeRecord(DataRecord record) throws IOException, InterruptedException;

	/** Sends end of data. */
	void eof() throws InterruptedException;

	DataRecordMetadata getMetadata();

	int getOutputPortNumber();

	long getOutputRecordCounter();
}
