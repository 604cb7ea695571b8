package com.welvatec.cloveretl.convert.beanutils;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.Converter;

/**
 * Converts between enums and their names: text to the constant of the target enum with that name,
 * an enum to its name. <code>null</code>s remain <code>null</code>s.
 */
public class EnumConverter implements Converter {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object convert(Class type, Object value) {
		if (value == null) {
			return null;
		}
		if (String.class.equals(type)) {
			return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
		}
		if (type.isInstance(value)) {
			return value;
		}
		if (type.isEnum()) {
			try {
				return Enum.valueOf(type, value.toString());
			} catch (IllegalArgumentException e) {
				throw new ConversionException("No constant " + value + " in " + type.getName(), e);
			}
		}
		throw new ConversionException("Cannot convert " + value + " to " + type.getName());
	}

}
