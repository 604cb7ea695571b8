/*
 * Keeps one shared set of Commons BeanUtils converters, keyed by target class, and converts values
 * through it. getInstance creates the registry on first use and calls registerConverters, which
 * fills the converter bean; convert only works after that, because the converter field is null
 * until then. convert handles a null target, null values and values that already fit the target
 * itself, and hands everything else to the bean. Primitive targets get converters that have a zero
 * or false default, while wrapper and other targets get converters without a default.
 */
package com.welvatec.cloveretl.convert;

import com.welvatec.cloveretl.convert.beanutils.CloverStringConverter;
import com.welvatec.cloveretl.convert.beanutils.DecimalConverter;
import com.welvatec.cloveretl.convert.beanutils.DecimalToBigDecimalConverter;
import com.welvatec.cloveretl.convert.beanutils.EnumConverter;
import com.welvatec.cloveretl.convert.beanutils.ToStringConverter;
import com.welvatec.cloveretl.convert.beanutils.URIConverter;
import com.welvatec.cloveretl.convert.beanutils.XMLGregorianCalendarConverter;
import com.welvatec.cloveretl.convert.beanutils.XmlCalendarConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.converters.BigIntegerConverter;
import org.apache.commons.beanutils.converters.BooleanConverter;
import org.apache.commons.beanutils.converters.ByteConverter;
import org.apache.commons.beanutils.converters.CharacterConverter;
import org.apache.commons.beanutils.converters.DateConverter;
import org.apache.commons.beanutils.converters.DoubleConverter;
import org.apache.commons.beanutils.converters.FloatConverter;
import org.apache.commons.beanutils.converters.IntegerConverter;
import org.apache.commons.beanutils.converters.LongConverter;
import org.apache.commons.beanutils.converters.ShortConverter;
import org.apache.commons.beanutils.converters.SqlDateConverter;
import org.apache.commons.beanutils.converters.SqlTimeConverter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;
import org.apache.commons.beanutils.converters.URLConverter;
import org.jetel.data.primitive.Decimal;
import org.jetel.util.string.CloverString;

/**
 * This is Clover's central access point for converters.
 * 
 */
public class ConverterRegistry {

	/**
	 * Set once by getInstance and only read inside that synchronized method.
	 */
	private static ConverterRegistry instance;
	
	/**
	 * Does the actual lookup and conversion. It is null until registerConverters has run.
	 */
	protected ConvertUtilsBean converter;
	
	/**
	 * The lock makes sure only one instance is created and that it is fully registered before any
	 * caller can get it.
	 */
	public static synchronized ConverterRegistry getInstance() {
		if (instance == null) {
			instance = new ConverterRegistry();
			instance.registerConverters();
		}
		return instance;
	}
	
	/**
	 * Registers converters for all supported data types.
	 */
	protected void registerConverters() {
		converter = new ExtendedConvertUtilsBean();
		// Each register call below binds a converter to exactly one target class and replaces any
		// converter already bound to that class.
		converter.deregister();
		converter.register(new BigIntegerConverter(), BigInteger.class);
		// With a default, BeanUtils returns that value instead of throwing. A null or unparseable
		// input for boolean gives false, while the Boolean.class converter below throws
		// ConversionException.
		converter.register(new BooleanConverter(false), Boolean.TYPE);
		converter.register(new BooleanConverter(), Boolean.class);
		// The default for the primitive char is the zero character, matching the zero defaults of
		// the other primitive types.
		converter.register(new CharacterConverter(Character.valueOf((char)0)), Character.TYPE);
		converter.register(new CharacterConverter(), Character.class);
		converter.register(new ByteConverter(Byte.valueOf((byte)0)), Byte.TYPE);
		converter.register(new ByteConverter(), Byte.class);
		converter.register(new DoubleConverter(Double.valueOf(0)), Double.TYPE);
		converter.register(new DoubleConverter(), Double.class);
		converter.register(new FloatConverter(Float.valueOf(0)), Float.TYPE);
		converter.register(new FloatConverter(), Float.class);
		converter.register(new IntegerConverter(Integer.valueOf(0)), Integer.TYPE);
		converter.register(new IntegerConverter(), Integer.class);
		converter.register(new LongConverter(Long.valueOf(0)), Long.TYPE);
		converter.register(new LongConverter(), Long.class);
		converter.register(new ShortConverter(Short.valueOf((short)0)), Short.TYPE);
		converter.register(new ShortConverter(), Short.class);

		// String targets go through ToStringConverter, so Calendar and XMLGregorianCalendar values
		// become XML Schema text rather than toString output.
		converter.register(new ToStringConverter(), String.class);
		converter.register(new URLConverter(), URL.class);
		converter.register(new SqlTimeConverter(), java.sql.Time.class);
		converter.register(new SqlDateConverter(), java.sql.Date.class);
		converter.register(new SqlTimestampConverter(), java.sql.Timestamp.class);
		converter.register(new DateConverter(), java.util.Date.class);
		// Calendar targets parse text in the XML Schema date-time format, not with a locale
		// pattern.
		converter.register(new XmlCalendarConverter(), java.util.Calendar.class);

		converter.register(new XMLGregorianCalendarConverter(), javax.xml.datatype.XMLGregorianCalendar.class);
		converter.register(new URIConverter(), java.net.URI.class);
		converter.register(new CloverStringConverter(), CloverString.class);
		converter.register(new EnumConverter(), java.lang.Enum.class);
		converter.register(new DecimalConverter(), Decimal.class);
		// BigDecimal targets unwrap Clover Decimal values directly and pass all other inputs to
		// the stock BigDecimalConverter.
		converter.register(new DecimalToBigDecimalConverter(), BigDecimal.class);
	}
	
	/**
	 * Converts the value to the given type.
	 * <code>null</code> stays <code>null</code> for non-primitive types, values already of the type are returned as they are.
	 */
  public Object convert(Object value, Class<?> toType) throws ConversionException {
		// The null target is rejected first, because the next branch calls isPrimitive on the
		// target.
		if(toType == null) {
			throw new ConversionException("target type null");//$NON-NLS-1$
		} else if(value == null && !toType.isPrimitive()) {
			return null;
		} else if(value != null && toType.isAssignableFrom(value.getClass())) {
			return value;
		}
		// Finding the converter and handling its failures are left to the converter bean.
		return converter.convert(value, toType);
	}
}
