/*
 * Hooks through which a processor builds output records from buffered ones and disposes of the
 * inputs.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.data.DataRecord;

public interface ChunkCollector {
	void beginChunk(DataRecord dest);
	void accumulate(DataRecord tuple, DataRecord dest);
	void mergeFields(DataRecord tuple, DataRecord dest);
	void discard(DataRecord tuple);
}
