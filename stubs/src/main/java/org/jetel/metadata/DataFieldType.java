// Stand-in of the engine (the host): the data types of record fields.
package org.jetel.metadata;

import java.util.Date;

import org.jetel.data.primitive.Decimal;
import org.jetel.util.string.CloverString;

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

	/** The class of the values a field of this type holds. */
	public Class<?> getInternalValueClass() {
		switch (this) {
		case STRING:
			return CloverString.class;
		case DATE:
			return Date.class;
		case NUMBER:
			return Double.class;
		case INTEGER:
			return Integer.class;
		case LONG:
			return Long.class;
		case DECIMAL:
			return Decimal.class;
		case BOOLEAN:
			return Boolean.class;
		default:
			return byte[].class;
		}
	}

	public static DataFieldType fromName(String name) {
		for (DataFieldType type : values()) {
			if (type.name.equalsIgnoreCase(name)) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown field type: " + name);
	}

	public static DataFieldType fromChar(char c) {
		for (DataFieldType type : values()) {
			if (type.obsoleteIdentifier == c) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown field type: " + c);
	}
}
