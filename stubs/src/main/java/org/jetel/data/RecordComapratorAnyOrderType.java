// Stand-in of the engine (the host): compares records by key fields, each ascending or descending.
package org.jetel.data;

import java.util.Comparator;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.key.RecordKeyTokens;

public class RecordComapratorAnyOrderType implements Comparator<DataRecord> {

	private final RecordKey key;
	private final boolean[] ascending;

	private RecordComapratorAnyOrderType(RecordKey key, boolean[] ascending) {
		this.key = key;
		this.ascending = ascending;
	}

	public static RecordComapratorAnyOrderType createRecordComparator(RecordKeyTokens tokens, DataRecordMetadata metadata) throws ComponentNotReadyException {
		RecordKey key = new RecordKey(tokens.getKeyFieldNames(), metadata);
		key.checkKey();
		return new RecordComapratorAnyOrderType(key, tokens.getKeyOrderings());
	}

	@Override
	public int compare(DataRecord record1, DataRecord record2) {
		int[] fields = key.getKeyFields();
		for (int i = 0; i < fields.length; i++) {
			int c = record1.getField(fields[i]).compareTo(record2.getField(fields[i]));
			if (c != 0) {
				return ascending[i] ? c : -c;
			}
		}
		return 0;
	}
}
