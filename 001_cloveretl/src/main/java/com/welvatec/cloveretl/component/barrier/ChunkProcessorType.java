/*
 * Names the chunk processing modes and builds them. SINGLE folds a whole chunk into one output
 * record; ALL emits one output record per buffered record. Both modes receive the same port count,
 * context, evaluator and collector, and SINGLE is the default.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.exception.JetelRuntimeException;

public enum ChunkProcessorType {
	
	SINGLE("SINGLE") {
		@Override
		public ChunkProcessor createInstance(int portCount, ChunkContext context,
				SuccessEvaluator evaluator, ChunkCollector output) {
			return new SingleChunkProcessor(portCount, context, evaluator, output);
		}
	},
	ALL("ALL") {
		@Override
		public ChunkProcessor createInstance(int portCount, ChunkContext context,
				SuccessEvaluator evaluator, ChunkCollector output) {
			return new AllChunkProcessor(portCount, context, evaluator, output);
		}
	},
	;
	
	private ChunkProcessorType(String id) {
		this.id = id;
	}

	public abstract ChunkProcessor createInstance(int portCount, ChunkContext context,
			SuccessEvaluator evaluator, ChunkCollector output);

	public static ChunkProcessorType getDefault() {
		return SINGLE;
	}

	/**
	 * The lookup ignores case; text matching no mode, including null, throws a runtime exception.
	 */
	public static ChunkProcessorType fromString(String text) {
		for (ChunkProcessorType t : values()) {
			if (t.id.equalsIgnoreCase(text))
				return t;
		}
		throw new JetelRuntimeException("unknown type of chunk processor");
	}

	private String id;

}
