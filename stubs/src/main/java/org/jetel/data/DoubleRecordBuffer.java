// Stand-in of the engine (the host): two records of one metadata, the current and the previous one.
package org.jetel.data;

import org.jetel.metadata.DataRecordMetadata;

public class DoubleRecordBuffer {

	private DataRecord current;
	private DataRecord previous;

	public DoubleRecordBuffer(DataRecordMetadata metadata) {
		current = DataRecordFactory.newRecord(metadata);
		current.init();
		previous = DataRecordFactory.newRecord(metadata);
		previous.init();
	}

	public DataRecord getCurrent() {
		return current;
	}

	public DataRecord getPrevious() {
		return previous;
	}

	/** The current record becomes the previous one, and the previous one is reused as the current. */
	public void swap() {
		DataRecord record = previous;
		previous = current;
		current = record;
	}
}
