// Stand-in of the engine (the host): compares records by key fields, each ascending or descending.
package org.jetel.data;

import java.util.Comparator;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.key.RecordKeyTokens;

public class RecordComapratorAnyOrderType implements Comparator<DataRecord> {

	private final RecordOrderedKey key;

	private RecordComapratorAnyOrderType(RecordOrderedKey key) {
		this.key = key;
	}

	public static RecordComapratorAnyOrderType createRecordComparator(RecordKeyTokens tokens, DataRecordMetadata metadata) throws ComponentNotReadyException {
		RecordOrderedKey key = new RecordOrderedKey(tokens, metadata);
		key.setEqualNULLs(true);
		key.checkKey();
		return new RecordComapratorAnyOrderType(key);
	}

	@Override
	public int compare(DataRecord record1, DataRecord record2) {
		return key.compare(record1, record2);
	}
}
