// Stand-in of the engine (the host): the data types of record fields.
package org.jetel.metadata;

public enum DataFieldType {
	STRING("string", 'S'), DATE("date", 'D'), NUMBER("number", 'N'), INTEGER("integer", 'i'), LONG("long", 'l'),
	DECIMAL("decimal", 'd'), BOOLEAN("boolean", 'b'), BYTE("byte", 'B'), CBYTE("cbyte", 'Z');

	private final String name;
	private final char obsoleteIdentifier;

	private DataFieldType(String name, char obsoleteIdentifier) {
		this.name = name;
		this.obsoleteIdentifier = obsoleteIdentifier;
	}

	public String getName() {
		return name;
	}

	public char getObsoleteIdentifier() {
		return obsoleteIdentifier;
	}

	public boolean isNumeric() {
		return this == NUMBER || this == INTEGER || this == LONG || this == DECIMAL;
	}

	public static DataFieldType fromName(String name) {
		for (DataFieldType type : values()) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		if ("numeric".equalsIgnoreCase(name)) {
			return NUMBER;
		}
		throw new IllegalArgumentException("Unknown field type: " + name);
	}

	public static DataFieldType fromChar(char c) {
		if (c == DataFieldMetadata.DATETIME_FIELD) {
			return DATE;
		}
		for (DataFieldType type : values()) {
			if (type.obsoleteIdentifier == c) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown field type: " + c);
	}
}
