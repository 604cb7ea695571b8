package com.welvatec.cloveretl.convert;

import com.welvatec.cloveretl.convert.beanutils.ToStringConverter;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.Converter;

/**
 * A ConvertUtilsBean for the registry's converters.
 * <ul>
 * <li>A target type with no converter of its own takes the converter of its nearest superclass
 * that has one, so the converter registered under <code>java.lang.Enum</code> serves every enum.</li>
 * <li>Every value converted to String goes through the registered string converter, whatever its
 * type; a {@link ToStringConverter} formats calendars as XML Schema text.</li>
 * </ul>
 */
public class ExtendedConvertUtilsBean extends ConvertUtilsBean {

	@Override
	public Converter lookup(Class<?> clazz) {
		for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
			Converter converter = super.lookup(type);
			if (converter != null) {
				return converter;
			}
		}
		return null;
	}

	@Override
	public Object convert(Object value, Class<?> targetType) {
		if (value != null && String.class.equals(targetType)) {
			// The library asks the converter of the value's own type for a String; the registered
			// string converter is asked instead.
			return lookup(String.class).convert(String.class, value);
		}
		return super.convert(value, targetType);
	}
}
