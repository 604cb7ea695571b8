/*
 * Exercises the shared ConverterRegistry instance through convert(value, type) for enums,
 * CloverString, Decimal, XML and Java dates, primitives and URIs, and EnumConverter on its own.
 * Values that cannot be converted must raise ConversionException. Calendars are built in UTC, so
 * their text ends in Z.
 */
package com.welvatec.cloveretl.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.welvatec.cloveretl.convert.beanutils.EnumConverter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.ConversionException;
import org.jetel.data.primitive.Decimal;
import org.jetel.util.string.CloverString;
import org.junit.Test;

public class ConverterRegistryTest {

	/**
	 * LARGE overrides toString with "L", so the expected "LARGE" results show that enums are
	 * converted by name, not by toString.
	 */
	public enum Size { SMALL, LARGE { @Override public String toString() { return "L"; } } }

	private final ConverterRegistry registry = ConverterRegistry.getInstance();

	private Object convert(Object value, Class<?> type) {
		return registry.convert(value, type);
	}

	/**
	 * convert runs as the argument of fail: a ConversionException skips fail, while a returned
	 * value reaches fail, whose AssertionError is not caught and names the result.
	 */
	private void assertFails(Object value, Class<?> type) {
		try {
			fail(value + " converted to " + convert(value, type));
		} catch (ConversionException e) {
			// expected
		}
	}

	/**
	 * The epoch in UTC renders as 1970-01-01T00:00:00Z, the text the tests compare against.
	 */
	private static Calendar epoch() {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(0);
		return calendar;
	}

	@Test
	public void enumsToAndFromText() {
		assertSame(Size.LARGE, convert("LARGE", Size.class));
		assertEquals("SMALL", convert(Size.SMALL, String.class));
		assertEquals(new CloverString("SMALL"), convert(Size.SMALL, CloverString.class));
		assertFails("MEDIUM", Size.class);
		EnumConverter converter = new EnumConverter();
		assertEquals("LARGE", converter.convert(String.class, Size.LARGE));
		assertNull(converter.convert(Size.class, null));
		// An integer is not taken as an ordinal.
		assertFails(3, Size.class);
	}

	@Test
	public void textAndCloverStrings() {
		assertEquals(CloverString.class, convert("abc", CloverString.class).getClass());
		assertEquals("abc", convert("abc", CloverString.class).toString());
		assertEquals("5", convert(5, CloverString.class).toString());
		assertEquals("1970-01-01T00:00:00Z", convert(epoch(), CloverString.class).toString());
		assertEquals("1970-01-01T00:00:00Z", convert(epoch(), String.class));
		// null converts to null for object types; only a primitive target gets a default value, as
		// with int below.
		assertNull(convert(null, CloverString.class));
		CloverString same = new CloverString("x");
		// A value already of the target type is handed back as the same object.
		assertSame(same, convert(same, CharSequence.class));
	}

	@Test
	public void decimals() {
		assertEquals(new Decimal(new BigDecimal("1.50")), convert(new BigDecimal("1.50"), Decimal.class));
		assertEquals(new Decimal(new BigDecimal("7")), convert(BigInteger.valueOf(7), Decimal.class));
		assertEquals(new Decimal(new BigDecimal("3")), convert((short) 3, Decimal.class));
		// 0.5f is exact in binary, so the result compares equal to a Decimal of 0.5.
		assertEquals(new Decimal(new BigDecimal("0.5")), convert(0.5f, Decimal.class));
		assertEquals(new Decimal(new BigDecimal("4")), convert(4L, Decimal.class));
		assertEquals(new Decimal(new BigDecimal("2.25")), convert("2.25", Decimal.class));
		assertFails("x", Decimal.class);
		// AtomicLong is a Number too, yet the test expects it to be refused.
		assertFails(new java.util.concurrent.atomic.AtomicLong(1), Decimal.class);
		assertEquals(new BigDecimal("3.3"), convert(new Decimal(new BigDecimal("3.3")), BigDecimal.class));
		assertEquals(new BigDecimal("4.4"), convert("4.4", BigDecimal.class));
	}

	@Test
	public void xmlDates() {
		XMLGregorianCalendar xml = (XMLGregorianCalendar) convert("2024-03-01T10:00:00Z", XMLGregorianCalendar.class);
		assertEquals("2024-03-01T10:00:00Z", xml.toXMLFormat());
		assertEquals("2024-03-01T10:00:00Z", convert(xml, CloverString.class).toString());
		assertEquals(0L, ((XMLGregorianCalendar) convert(epoch(), XMLGregorianCalendar.class)).toGregorianCalendar().getTimeInMillis());
		assertFails("1.3.2024", XMLGregorianCalendar.class);
		assertEquals(0L, ((XMLGregorianCalendar) convert(new java.util.Date(0), XMLGregorianCalendar.class)).toGregorianCalendar().getTimeInMillis());
		// 01:00 at offset +01:00 is 00:00 UTC, so the instant is 0 ms.
		Calendar parsed = (Calendar) convert("1970-01-01T01:00:00+01:00", Calendar.class);
		assertEquals(0L, parsed.getTimeInMillis());
		assertFails("yesterday", Calendar.class);
		assertEquals(0L, ((java.util.Date) convert(epoch(), java.util.Date.class)).getTime());
	}

	/**
	 * Wraps the checked MalformedURLException so that a URL can be built inside an assert
	 * expression; a bad literal fails the test.
	 */
	private static java.net.URL toUrl(String url) {
		try {
			return new java.net.URL(url);
		} catch (java.net.MalformedURLException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void nullsPrimitivesAndUris() {
		assertNull(convert(null, Integer.class));
		assertEquals(0, convert(null, int.class));
		assertEquals(7.0, convert(7, Double.class));
		assertFails("x", Integer.class);
		assertEquals(java.net.URI.create("http://h/p"), convert("http://h/p", java.net.URI.class));
		assertEquals(java.net.URI.create("http://h/u"), convert(toUrl("http://h/u"), java.net.URI.class));
		// A space is not allowed in a URI, so the text is refused.
		assertFails("http://h/a b", java.net.URI.class);
		try {
			// A null target type also raises ConversionException.
			convert(1, null);
			fail();
		} catch (ConversionException e) {
			// expected
		}
	}
}
