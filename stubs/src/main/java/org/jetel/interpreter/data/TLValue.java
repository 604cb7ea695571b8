// Stand-in of the engine (the host): a value passed to or returned from code of the older transform-language level.
package org.jetel.interpreter.data;

/** Holds a plain Java value (Integer, String, Boolean, ... or null); numbers are TLNumericValue. */
public class TLValue {

	private Object value;

	TLValue(Object value) {
		this.value = value;
	}

	/** An empty value of this type. */
	public static TLValue create(TLValueType type) {
		return type == TLValueType.INTEGER ? new TLNumericValue(null) : new TLValue(null);
	}

	/** The value of a result: TLBooleanValue.TRUE or FALSE for booleans. */
	public static TLValue of(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? TLBooleanValue.TRUE : TLBooleanValue.FALSE;
		}
		return value instanceof Number ? new TLNumericValue((Number) value) : new TLValue(value);
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** This value as a number (a ClassCastException for a value that is none). */
	public TLNumericValue getNumeric() {
		return (TLNumericValue) this;
	}
}
