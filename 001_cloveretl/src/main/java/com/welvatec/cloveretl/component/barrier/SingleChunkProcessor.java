/*
 * Folds a flushed chunk into a single output record. The collector begins the record, then every
 * buffered record is copied in, accumulated and discarded, and the result is published on success
 * or released on failure.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.data.DataRecord;

public class SingleChunkProcessor extends BufferedChunkProcessor {

	public SingleChunkProcessor(int portCount, ChunkContext context,
			SuccessEvaluator evaluator, ChunkCollector output) {
		super(portCount, context, evaluator, output);
	}

	@Override
	public void flush() throws InterruptedException {
		// called from inside monitor only
		if (!buffers.isEmpty()) {
			boolean success = evaluator.getResult();
			DataRecord dest = (success)? successRecord: failureRecord;
			if (dest != null) {
				// The record is reset once per chunk rather than once per record, so accumulated
				// values survive from one buffered record to the next.
				dest.reset();
				output.beginChunk(dest);
				DataRecord tuple;
				while ((tuple = buffers.read()) != null) {
					dest.copyFieldsByName(tuple);
					output.accumulate(tuple, dest);
					output.discard(tuple);
				}
				if (success)
					context.publish(dest);
				else
					context.release(dest);
			}
			else {
				DataRecord tuple;
				while ((tuple = buffers.read()) != null)
					output.discard(tuple);
			}
		}
		resetAll();
	}

}
