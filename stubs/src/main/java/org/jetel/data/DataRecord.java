// Stand-in of the engine (the host): a record of typed fields described by its metadata.
package org.jetel.data;

import java.util.Arrays;
import java.util.Iterator;

import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.bytes.CloverBuffer;

public class DataRecord implements Iterable<DataField> {

	private final DataRecordMetadata metadata;
	private DataField[] fields;

	public DataRecord(DataRecordMetadata metadata) {
		this.metadata = metadata;
	}

	/** Creates the fields, set to their defaults. */
	public void init() {
		fields = new DataField[metadata.getNumFields()];
		for (int i = 0; i < fields.length; i++) {
			DataFieldMetadata fieldMetadata = metadata.getField(i);
			switch (fieldMetadata.getContainerType()) {
			case LIST:
				fields[i] = new ListDataField(fieldMetadata);
				break;
			case MAP:
				fields[i] = new MapDataField(fieldMetadata);
				break;
			default:
				fields[i] = new DataField(fieldMetadata);
			}
			fields[i].setToDefaultValue();
		}
	}

	public DataRecordMetadata getMetadata() {
		return metadata;
	}

	public int getNumFields() {
		return fields.length;
	}

	public DataField getField(int index) {
		return fields[index];
	}

	public DataField getField(String name) {
		int position = metadata.getFieldPosition(name);
		return position >= 0 ? fields[position] : null;
	}

	public boolean hasField(String name) {
		return metadata.getFieldPosition(name) >= 0;
	}

	public void reset() {
		for (DataField field : fields) {
			field.reset();
		}
	}

	public void setToNull() {
		for (DataField field : fields) {
			field.setNull(true);
		}
	}

	public void copyFrom(DataRecord from) {
		for (int i = 0; i < fields.length; i++) {
			fields[i].setValue(from.fields[i]);
		}
	}

	/** Copies the values of the fields that both records have, matched by name. */
	public void copyFieldsByName(DataRecord from) {
		for (DataField field : fields) {
			DataField source = from.getField(field.getMetadata().getName());
			if (source != null) {
				field.setValue(source);
			}
		}
	}

	public DataRecord duplicate() {
		DataRecord copy = new DataRecord(metadata);
		copy.init();
		copy.copyFrom(this);
		return copy;
	}

	public void serialize(CloverBuffer buffer) {
		for (DataField field : fields) {
			field.serialize(buffer);
		}
	}

	public void deserialize(CloverBuffer buffer) {
		for (DataField field : fields) {
			field.deserialize(buffer);
		}
	}

	@Override
	public Iterator<DataField> iterator() {
		return Arrays.asList(fields).iterator();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(metadata.getName()).append('{');
		for (int i = 0; i < fields.length; i++) {
			sb.append(i > 0 ? ", " : "").append(metadata.getField(i).getName()).append('=').append(fields[i]);
		}
		return sb.append('}').toString();
	}
}
