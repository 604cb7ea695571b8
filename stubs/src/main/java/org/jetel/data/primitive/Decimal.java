// Stand-in of the engine (the host): the value a DECIMAL field holds.
package org.jetel.data.primitive;

import java.math.BigDecimal;

/**
 * In this stub Decimal is a class holding one BigDecimal, unlike CloverETL, where Decimal is an
 * interface.
 */
public class Decimal implements Comparable<Decimal> {

	private final BigDecimal value;

	public Decimal(BigDecimal value) {
		this.value = value;
	}

	public BigDecimal getBigDecimal() {
		return value;
	}

	@Override
	public int compareTo(Decimal o) {
		return value.compareTo(o.value);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Decimal && value.compareTo(((Decimal) obj).value) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(value.doubleValue());
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
