/*
 * Makes XMLGregorianCalendar values from text in XML Schema lexical form or from calendar-like
 * objects. The constructor creates one DatatypeFactory, which every later conversion uses. Text is
 * parsed by that factory. Other input becomes a GregorianCalendar, through CalendarConverter if
 * needed, and is then wrapped by the factory.
 */
package com.welvatec.cloveretl.convert.beanutils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.beanutils.converters.CalendarConverter;

/**
 * Converts <code>java.lang.CharSequence</code> and <code>java.util.GregorianCalendar</code> to <code>javax.xml.datatype.XMLGregorianCalendar</code>.
 *
 */
public class XMLGregorianCalendarConverter extends AbstractConverter {

	/**
	 * Created once in the constructor. If it cannot be created, the constructor throws
	 * RuntimeException, so the converter is never built half-ready.
	 */
	private DatatypeFactory datatypeFactory;
	/**
	 * Turns non-text input such as java.util.Date into a Calendar before it is wrapped.
	 */
	private CalendarConverter calendarConverter = new CalendarConverter();
	
	/**
	 * Creates a new instance.
	 */
	public XMLGregorianCalendarConverter() {
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public Object convertToType(Class type, Object value) {
		if (value instanceof CharSequence) {
			try {
				// The text must be in XML Schema lexical form. A bad string raises
				// IllegalArgumentException, which is rewrapped below.
				return datatypeFactory.newXMLGregorianCalendar(value.toString());
			} catch (IllegalArgumentException e) {
				throw new ConversionException("Cannot convert " + value + " to " + type, e);	
			}
		} else {
	    // Non-text input other than a GregorianCalendar, such as a Date, goes through
	    // CalendarConverter first. Any result other than a GregorianCalendar is rejected.
	    Object calendar = value instanceof GregorianCalendar ? value : calendarConverter.convert(Calendar.class, value);
	    // The factory only accepts a GregorianCalendar, so any other Calendar subclass is rejected
	    // here.
	    if (calendar instanceof GregorianCalendar) {
	      return datatypeFactory.newXMLGregorianCalendar((GregorianCalendar) calendar);
	    } else {
	      throw new ConversionException("Cannot convert " + value + " to " + type);
	    }
		}
	}

	@Override
	protected Class getDefaultType() {
		return XMLGregorianCalendar.class;
	}
}
