// Stand-in of the engine (the host): a first-in first-out buffer of records, kept in memory.
package org.jetel.data;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

public class DynamicRecordBuffer {

	private final Deque<DataRecord> records = new ArrayDeque<DataRecord>();

	public void init() {
	}

	/** Keeps a copy of the record. */
	public void writeRecord(DataRecord record) throws IOException, InterruptedException {
		records.add(record.duplicate());
	}

	/** Ends writing; the records written stay to be read. */
	public void setEOF() throws IOException {
	}

	/** Reads the oldest record not read yet into the given one; null when none is left. */
	public DataRecord readRecord(DataRecord record) throws IOException, InterruptedException {
		DataRecord next = records.poll();
		if (next == null) {
			return null;
		}
		record.copyFrom(next);
		return record;
	}

	/** Empties the buffer for new records. */
	public void reset() {
		records.clear();
	}

	public void close() throws IOException {
		records.clear();
	}
}
