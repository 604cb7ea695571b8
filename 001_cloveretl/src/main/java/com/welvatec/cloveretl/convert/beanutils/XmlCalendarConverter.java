/*
 * Makes Calendar values. Character sequences are parsed as XML Schema date-time, and all other
 * input goes to the stock CalendarConverter with the requested type.
 */
package com.welvatec.cloveretl.convert.beanutils;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.beanutils.converters.CalendarConverter;

/**
 * Converts objects to calendars.
 * Strings are parsed using the XML Schema date and time format.
 * @see AbstractConverter
 * @see CalendarConverter
 * 
 *
 */
public final class XmlCalendarConverter extends AbstractConverter {

  private CalendarConverter calendarConverter = new CalendarConverter();
  
  @Override
  public Object convertToType(Class type, Object value) {
		if (value instanceof CharSequence) {
			try {
				// Parse errors appear as IllegalArgumentException and become ConversionException.
				return DatatypeConverter.parseDateTime(value.toString());
			} catch (IllegalArgumentException e) {
				throw new ConversionException("Cannot convert " + value + " to " + type, e);	
			}
		} else {
      // Dates, Calendars and other non-text input follow CalendarConverter's own rules.
      return calendarConverter.convert(type, value);
		}
  }

  @Override
  protected Class getDefaultType() {
    return Calendar.class;
  }
  
}
