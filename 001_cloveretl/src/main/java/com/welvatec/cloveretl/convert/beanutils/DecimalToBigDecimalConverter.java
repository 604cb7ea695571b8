package com.welvatec.cloveretl.convert.beanutils;

import java.math.BigDecimal;

import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.BigDecimalConverter;
import org.jetel.data.primitive.Decimal;

/**
 * Converts Clover decimals to BigDecimals.
 * Other conversions are taken care of by a <code>BigDecimalConverter</code> delegate.
 * 
 *
 */
public class DecimalToBigDecimalConverter implements Converter {

	private BigDecimalConverter bigDecimalConverter = new BigDecimalConverter();
	
	public Object convert(Class type, Object value) {
		// A Decimal is unwrapped only when the target is exactly BigDecimal. Every other pair goes
		// to the standard converter.
		if (value instanceof Decimal && BigDecimal.class.equals(type)) {
			return ((Decimal) value).getBigDecimal();
		} else {
			return bigDecimalConverter.convert(type, value);
		}
	}

}
