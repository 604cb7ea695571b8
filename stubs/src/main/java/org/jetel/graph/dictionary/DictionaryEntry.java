// Stand-in of the engine (the host): one entry of the graph dictionary.
package org.jetel.graph.dictionary;

import org.jetel.data.DataField;
import org.jetel.data.primitive.Decimal;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;

public class DictionaryEntry {

	/** The type of an entry holding any Java object. */
	public static final String OBJECT_TYPE = "object";

	private final String name;
	private final String type;
	private final boolean input;
	private final boolean output;
	private Object value;

	/** type: a field type name (string, integer, long, number, decimal, date, boolean, byte, cbyte) or object. */
	public DictionaryEntry(String name, String type, boolean input, boolean output) {
		this.name = name;
		this.type = type;
		this.input = input;
		this.output = output;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isInput() {
		return input;
	}

	public boolean isOutput() {
		return output;
	}

	/** String, Integer, Long, Double, BigDecimal, Date, Boolean or byte[]; or null. */
	public Object getValue() {
		return value;
	}

	/** Converts the value (an object or its text) to the entry's type; an object entry keeps the value as it is. */
	public void setValue(Object value) {
		if (OBJECT_TYPE.equals(type)) {
			this.value = value;
			return;
		}
		DataField field = new DataField(new DataFieldMetadata(name, DataFieldType.fromName(type), null));
		field.setValue(value);
		Object converted = field.getValue();
		this.value = converted instanceof CharSequence ? converted.toString()
				: converted instanceof Decimal ? ((Decimal) converted).getBigDecimal() : converted;
	}
}
