// Stand-in of the engine (the host): the key fields of a record, with hashing and comparison.
package org.jetel.data;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.metadata.DataRecordMetadata;

public class RecordKey {

	protected final String[] keyFieldNames;
	protected final DataRecordMetadata metadata;
	protected int[] keyFields;
	protected boolean equalNULLs = false;

	public RecordKey(String[] keyFieldNames, DataRecordMetadata metadata) {
		this.keyFieldNames = keyFieldNames;
		this.metadata = metadata;
	}

	public void init() {
		keyFields = new int[keyFieldNames.length];
		for (int i = 0; i < keyFields.length; i++) {
			keyFields[i] = metadata.getFieldPosition(keyFieldNames[i]);
			if (keyFields[i] < 0) {
				throw new IllegalArgumentException("Field " + keyFieldNames[i] + " does not exist in metadata " + metadata.getName());
			}
		}
	}

	/** Checks that every key field exists. */
	public void checkKey() throws ComponentNotReadyException {
		try {
			init();
		} catch (IllegalArgumentException e) {
			throw new ComponentNotReadyException(e.getMessage());
		}
	}

	public int[] getKeyFields() {
		return keyFields;
	}

	public int getLength() {
		return keyFieldNames.length;
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public void setEqualNULLs(boolean equal) {
		this.equalNULLs = equal;
	}

	protected boolean isAscending(int i) {
		return true;
	}

	public int compare(DataRecord record1, DataRecord record2) {
		return compare(record1, this, record2);
	}

	/** Compares record1's key fields with record2's fields of the other key. */
	public int compare(DataRecord record1, RecordKey otherKey, DataRecord record2) {
		for (int i = 0; i < keyFields.length; i++) {
			DataField f1 = record1.getField(keyFields[i]);
			DataField f2 = record2.getField(otherKey.keyFields[i]);
			int c;
			if (f1.isNull() && f2.isNull()) {
				c = equalNULLs ? 0 : -1;
			} else {
				c = f1.compareTo(f2);
			}
			if (c != 0) {
				return isAscending(i) ? c : -c;
			}
		}
		return 0;
	}

	public int hashCode(DataRecord record) {
		int hash = 17;
		for (int field : keyFields) {
			hash = 31 * hash + record.getField(field).hashCode();
		}
		return hash;
	}

	public String getKeyString(DataRecord record) {
		StringBuilder sb = new StringBuilder();
		for (int field : keyFields) {
			sb.append(sb.length() > 0 ? ";" : "").append(record.getField(field));
		}
		return sb.toString();
	}
}
