// Stand-in of the engine (the host): the description of one record field.
package org.jetel.metadata;

import java.util.Properties;

public class DataFieldMetadata {

	public static final char STRING_FIELD = 'S';
	public static final char INTEGER_FIELD = 'i';
	public static final char LONG_FIELD = 'l';
	public static final char DECIMAL_FIELD = 'd';

	private String name;
	private String label;
	private DataFieldType dataType;
	private DataFieldContainerType containerType = DataFieldContainerType.SINGLE;
	private String delimiter;
	private int size;
	private short shift;
	private String formatStr;
	private String defaultValueStr;
	private Properties fieldProperties;
	private DataRecordMetadata dataRecordMetadata;

	public DataFieldMetadata(String name, DataFieldType type, String delimiter) {
		this.name = name;
		this.dataType = type;
		this.delimiter = delimiter;
	}

	public DataFieldMetadata(String name, DataFieldType type, int size) {
		this.name = name;
		this.dataType = type;
		this.size = size;
	}

	public DataFieldMetadata(String name, char type, short size) {
		this(name, DataFieldType.fromChar(type), size);
	}

	public DataFieldMetadata duplicate() {
		DataFieldMetadata copy = new DataFieldMetadata(name, dataType, delimiter);
		copy.label = label;
		copy.containerType = containerType;
		copy.size = size;
		copy.shift = shift;
		copy.formatStr = formatStr;
		copy.defaultValueStr = defaultValueStr;
		copy.fieldProperties = fieldProperties;
		return copy;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabelOrName() {
		return label != null && !label.isEmpty() ? label : name;
	}

	public DataFieldType getDataType() {
		return dataType;
	}

	/** The type's one-character identifier. */
	public char getType() {
		return dataType.getObsoleteIdentifier();
	}

	public String getTypeAsString() {
		return dataType.getName();
	}

	public DataFieldContainerType getContainerType() {
		return containerType;
	}

	public void setContainerType(DataFieldContainerType containerType) {
		this.containerType = containerType;
	}

	public String getDelimiter() {
		if (delimiter == null && !isFixed() && dataRecordMetadata != null) {
			return dataRecordMetadata.getFieldDelimiter();
		}
		return delimiter;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean isFixed() {
		return size > 0;
	}

	public short getShift() {
		return shift;
	}

	public void setShift(short shift) {
		this.shift = shift;
	}

	public String getFormatStr() {
		return formatStr;
	}

	public void setFormatStr(String formatStr) {
		this.formatStr = formatStr;
	}

	public String getDefaultValueStr() {
		return defaultValueStr;
	}

	public void setDefaultValueStr(String defaultValueStr) {
		this.defaultValueStr = defaultValueStr;
	}

	public boolean isDefaultValueSet() {
		return defaultValueStr != null;
	}

	public void setFieldProperties(Properties fieldProperties) {
		this.fieldProperties = fieldProperties;
	}

	void setDataRecordMetadata(DataRecordMetadata dataRecordMetadata) {
		this.dataRecordMetadata = dataRecordMetadata;
	}

	/** Whether this field's values are of the other field's kind: here, the same type and container. */
	public boolean isSubtype(DataFieldMetadata other) {
		return dataType == other.dataType && containerType == other.containerType;
	}

	@Override
	public String toString() {
		return name + ":" + dataType.getName();
	}
}
