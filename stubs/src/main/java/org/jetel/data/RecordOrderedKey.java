// Stand-in of the engine (the host): a record key whose fields each sort ascending or descending.
package org.jetel.data;

import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.key.RecordKeyTokens;

public class RecordOrderedKey extends RecordKey {

	private final boolean[] ascending;

	public RecordOrderedKey(RecordKeyTokens tokens, DataRecordMetadata metadata) {
		super(tokens.getKeyFieldNames(), metadata);
		this.ascending = tokens.getKeyOrderings();
	}

	@Override
	protected boolean isAscending(int i) {
		return ascending[i];
	}

	/** -1, 0 or 1. */
	@Override
	public int compare(DataRecord record1, DataRecord record2) {
		return Integer.signum(super.compare(record1, record2));
	}
}
