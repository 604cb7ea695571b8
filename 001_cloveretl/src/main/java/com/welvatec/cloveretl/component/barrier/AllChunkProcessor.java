/*
 * Emits one output record per buffered record once a chunk is flushed. Each record is copied into
 * the success or failure record, chosen by the evaluator's combined verdict, and is then published
 * or released.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.data.DataRecord;

public class AllChunkProcessor extends BufferedChunkProcessor {

	public AllChunkProcessor(int portCount, ChunkContext context,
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
				DataRecord tuple;
				while ((tuple = buffers.read()) != null) {
					// The target is reset before each record so that values from the previous
					// record don't carry over into fields this record lacks.
					dest.reset();
					dest.copyFieldsByName(tuple);
					output.mergeFields(tuple, dest);
					if (success)
						context.publish(dest);
					else
						context.release(dest);
				}
			}
			else {
				DataRecord tuple;
				while ((tuple = buffers.read()) != null) {
					output.discard(tuple);
				}
			}
		}
		resetAll();
	}

}
