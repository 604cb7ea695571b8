/*
 * Buffers the records of one chunk and emits output for them when flush is called.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.data.DataRecord;

public interface ChunkProcessor {
	void reset();
	void addRecord(int portIndex, DataRecord src, boolean success) throws InterruptedException;
	void flush() throws InterruptedException;
	void close();
}
