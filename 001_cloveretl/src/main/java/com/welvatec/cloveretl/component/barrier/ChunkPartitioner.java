/*
 * Decides when the buffered records form a complete chunk and then triggers the processor's flush.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.data.DataRecord;

public interface ChunkPartitioner {
	void reset();
	void addRecord(int portIndex, DataRecord src, boolean success) throws InterruptedException;
	void markPortDone(int port) throws InterruptedException;
}
