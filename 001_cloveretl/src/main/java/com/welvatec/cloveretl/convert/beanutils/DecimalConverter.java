package com.welvatec.cloveretl.convert.beanutils;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;
import org.jetel.data.primitive.Decimal;
import org.jetel.data.primitive.DecimalFactory;

/**
 * Converts Java numeric values to Clover decimals.
 * 
 * @see AbstractConverter
 * 
 *
 */
public class DecimalConverter extends AbstractConverter {

	@Override
	protected Object convertToType(Class arg0, Object arg1) throws Throwable {
		// Each numeric type goes to the nearest DecimalFactory overload. Integer, Short and Byte
		// widen to int; Float widens to double, so 0.1f arrives as 0.10000000149011612. Other
		// Number types, such as AtomicLong, are rejected.
		if (arg1 instanceof BigDecimal) {
			return DecimalFactory.getDecimal((BigDecimal) arg1);
		} else if (arg1 instanceof BigInteger) {
			return DecimalFactory.getDecimal(new BigDecimal((BigInteger) arg1));
		} else if (arg1 instanceof Integer || arg1 instanceof Short || arg1 instanceof Byte) {
			return DecimalFactory.getDecimal(((Number) arg1).intValue());
		} else if (arg1 instanceof Float || arg1 instanceof Double) {
			return DecimalFactory.getDecimal(((Number) arg1).doubleValue());
		} else if (arg1 instanceof Long) {
			return DecimalFactory.getDecimal(((Number) arg1).longValue());
		} else if (arg1 instanceof String) {
			// Unparseable text becomes a ConversionException carrying the parse error.
			try {
				return DecimalFactory.getDecimal((String) arg1);
			} catch (NumberFormatException e) {
				throw new ConversionException("Cannot convert " + arg1 + " to " + arg0, e);
			}
		}
		throw new ConversionException("Cannot convert " + arg1 + " to " + arg0);
	}

	@Override
	protected Class getDefaultType() {
		return Decimal.class;
	}

}
