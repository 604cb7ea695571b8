// Stand-in of the engine (the host): a number of the older transform-language level.
package org.jetel.interpreter.data;

public class TLNumericValue extends TLValue {

	TLNumericValue(Number value) {
		super(value);
	}

	public int getInt() {
		return ((Number) getValue()).intValue();
	}
}
