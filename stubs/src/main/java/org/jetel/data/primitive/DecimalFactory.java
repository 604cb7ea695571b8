// Stand-in of the engine (the host): makes Decimal values.
package org.jetel.data.primitive;

import java.math.BigDecimal;

public class DecimalFactory {

	public static Decimal getDecimal(BigDecimal value) {
		return new Decimal(value);
	}

	public static Decimal getDecimal(String value) {
		return new Decimal(new BigDecimal(value.trim()));
	}

	public static Decimal getDecimal(int value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	public static Decimal getDecimal(long value) {
		return new Decimal(BigDecimal.valueOf(value));
	}

	public static Decimal getDecimal(double value) {
		return new Decimal(BigDecimal.valueOf(value));
	}
}
