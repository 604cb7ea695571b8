/*
 * Supplies the reusable success and failure records and receives finished ones according to their
 * verdict.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.data.DataRecord;

public interface ChunkContext {
	DataRecord createSuccessRecord();
	DataRecord createFailureRecord();
	void publish(DataRecord result) throws InterruptedException;
	void release(DataRecord result) throws InterruptedException;
}
