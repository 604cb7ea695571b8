// Stand-in of the engine (the host): the two boolean values of the older transform-language level.
package org.jetel.interpreter.data;

public final class TLBooleanValue extends TLValue {

	public static final TLBooleanValue TRUE = new TLBooleanValue(Boolean.TRUE);
	public static final TLBooleanValue FALSE = new TLBooleanValue(Boolean.FALSE);

	private TLBooleanValue(Boolean value) {
		super(value);
	}
}
