// Stand-in of the engine (the host): the description of a record and its fields.
package org.jetel.metadata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataRecordMetadata {

	public static final char DELIMITED_RECORD = 'D';
	public static final char FIXEDLEN_RECORD = 'F';

	private String name;
	private String label;
	private char recType;
	private String fieldDelimiter = "|";
	private String recordDelimiter = "\n";
	private final List<DataFieldMetadata> fields = new ArrayList<DataFieldMetadata>();

	public DataRecordMetadata(String name) {
		this(name, DELIMITED_RECORD);
	}

	public DataRecordMetadata(String name, char recType) {
		this.name = name;
		this.recType = recType;
	}

	public String getName() {
		return name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public char getRecType() {
		return recType;
	}

	public String getFieldDelimiter() {
		return fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		this.fieldDelimiter = fieldDelimiter;
	}

	public String getRecordDelimiter() {
		return recordDelimiter;
	}

	public void setRecordDelimiter(String recordDelimiter) {
		this.recordDelimiter = recordDelimiter;
	}

	public void addField(DataFieldMetadata field) {
		field.setDataRecordMetadata(this);
		fields.add(field);
	}

	public void addField(int index, DataFieldMetadata field) {
		field.setDataRecordMetadata(this);
		fields.add(index, field);
	}

	public int getNumFields() {
		return fields.size();
	}

	public DataFieldMetadata getField(int index) {
		return index >= 0 && index < fields.size() ? fields.get(index) : null;
	}

	public DataFieldMetadata getField(String name) {
		int position = getFieldPosition(name);
		return position >= 0 ? fields.get(position) : null;
	}

	public int getFieldPosition(String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	public DataFieldMetadata[] getFields() {
		return fields.toArray(new DataFieldMetadata[fields.size()]);
	}

	/** Size in bytes of a fixed-length record (the sum of field sizes and shifts). */
	public int getRecordSize() {
		int size = 0;
		for (DataFieldMetadata field : fields) {
			size += field.getSize() + field.getShift();
		}
		return size;
	}

	/** Makes field names unique by appending a number to repeated names. */
	public void normalize() {
		Set<String> used = new HashSet<String>();
		for (DataFieldMetadata field : fields) {
			String base = field.getName();
			String candidate = base;
			for (int i = 1; !used.add(candidate); i++) {
				candidate = base + i;
			}
			field.setName(candidate);
		}
	}

	@Override
	public String toString() {
		return name + fields;
	}
}
