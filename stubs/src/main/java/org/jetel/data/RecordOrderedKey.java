// Stand-in of the engine (the host): a record key whose fields each sort ascending or descending.
package org.jetel.data;

import java.util.Arrays;

import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.key.RecordKeyTokens;

public class RecordOrderedKey extends RecordKey {

	private final boolean[] ascending;

	public RecordOrderedKey(RecordKeyTokens tokens, DataRecordMetadata metadata) {
		super(tokens.getKeyFieldNames(), metadata);
		this.ascending = tokens.getKeyOrderings();
	}

	/** Every field ascending. */
	public RecordOrderedKey(String[] keyFieldNames, DataRecordMetadata metadata) {
		super(keyFieldNames, metadata);
		this.ascending = new boolean[keyFieldNames.length];
		Arrays.fill(ascending, true);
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

	/** Compares record1's key fields with record2's fields of the second key: -1, 0 or 1. */
	public int compare(RecordOrderedKey secondKey, DataRecord record1, DataRecord record2) {
		return Integer.signum(super.compare(record1, secondKey, record2));
	}
}
