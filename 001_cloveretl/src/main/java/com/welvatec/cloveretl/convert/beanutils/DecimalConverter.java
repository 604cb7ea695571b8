/*
 * Turns Java numbers and numeric strings into Clover Decimal values through DecimalFactory.
 * AbstractConverter calls convertToType only after it has handled null input itself. Each boxed
 * type goes to the DecimalFactory overload that holds it without narrowing. Anything that matches
 * no branch raises ConversionException.
 */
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
	protected Object convertToType(Class type, Object value) throws Throwable {
		// A BigDecimal is passed on as it is, so its scale reaches the factory unchanged.
		if (value instanceof BigDecimal) {
			return DecimalFactory.getDecimal((BigDecimal) value);
		} else if (value instanceof BigInteger) {
			return DecimalFactory.getDecimal(new BigDecimal((BigInteger) value));
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			// Short and Byte widen to int without loss, so they share the int overload.
			return DecimalFactory.getDecimal(((Number) value).intValue());
		} else if (value instanceof Float || value instanceof Double) {
			// A float is widened to double first. For example, 0.1f arrives as
			// 0.10000000149011612.
			return DecimalFactory.getDecimal(((Number) value).doubleValue());
		} else if (value instanceof Long) {
			return DecimalFactory.getDecimal(((Number) value).longValue());
		} else if (value instanceof String) {
			try {
				return DecimalFactory.getDecimal((String) value);
			} catch (NumberFormatException e) {
				// The parse error is kept as the cause.
				throw new ConversionException("Cannot convert " + value + " to " + type, e);
			}
		}
		// Reached for every other type, for example a Boolean or a Character.
		throw new ConversionException("Cannot convert " + value + " to " + type);
	}

	@Override
	protected Class getDefaultType() {
		return Decimal.class;
	}

}
