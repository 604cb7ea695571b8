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
  public Object convertToType(Class arg0, Object arg1) {
		// Text is parsed as XML Schema dateTime. IllegalArgumentException becomes
		// ConversionException so callers handle a single error type.
		if (arg1 instanceof CharSequence) {
			try {
				return DatatypeConverter.parseDateTime(arg1.toString());
			} catch (IllegalArgumentException e) {
				throw new ConversionException("Cannot convert " + arg1 + " to " + arg0, e);	
			}
		} else {
      // Non-text values, such as Date or Long, follow the standard CalendarConverter rules.
      return calendarConverter.convert(arg0, arg1);
		}
  }

  @Override
  protected Class getDefaultType() {
    return Calendar.class;
  }
  
}
