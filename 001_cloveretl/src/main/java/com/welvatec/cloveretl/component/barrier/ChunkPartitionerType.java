/*
 * Names the partitioning strategies and builds them. TUPLE flushes once every port has sent one
 * record; ALL flushes once, after all ports finish. TUPLE is the default.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.exception.JetelRuntimeException;

public enum ChunkPartitionerType {
	
	TUPLE("TUPLE") {
		@Override
		public ChunkPartitioner createInstance(int portCount, ChunkProcessor processor) {
			return new TuplePartitioner(portCount, processor);
		}
	},
	ALL("ALL") {
		@Override
		public ChunkPartitioner createInstance(int portCount, ChunkProcessor processor) {
			return new AllPartitioner(portCount, processor);
		}
	},
	;
	
	private ChunkPartitionerType(String id) {
		this.id = id;
	}

	public abstract ChunkPartitioner createInstance(int portCount, ChunkProcessor processor);

	public static ChunkPartitionerType getDefault() {
		return TUPLE;
	}

	/**
	 * Matching ignores case, so "all" selects ALL. Text that matches no id, null included, throws.
	 */
	public static ChunkPartitionerType fromString(String text) {
		for (ChunkPartitionerType t : values()) {
			if (t.id.equalsIgnoreCase(text))
				return t;
		}
		throw new JetelRuntimeException("unknown type of chunk partitioner");
	}

	private String id;

}
