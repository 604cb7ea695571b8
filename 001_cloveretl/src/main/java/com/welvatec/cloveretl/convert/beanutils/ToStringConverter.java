package com.welvatec.cloveretl.convert.beanutils;

import java.util.Calendar;

import javax.xml.bind.DatatypeConverter;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.beanutils.converters.AbstractConverter;
import org.apache.commons.beanutils.converters.StringConverter;

/**
 * Converts various objects to strings.
 * Returns a XML representation of dates.
 * 
 *
 */
public class ToStringConverter extends AbstractConverter {
  
  private StringConverter stringConverter = new StringConverter();
  
  @Override
  public Object convertToType(Class type, Object value) {
    // Calendars are printed as XML Schema dateTime text, including their zone offset. This check
    // must come before the generic fallback.
    if (value instanceof Calendar) {
      return DatatypeConverter.printDateTime((Calendar)value);
    } else if (value instanceof XMLGregorianCalendar) {
      return ((XMLGregorianCalendar)value).toXMLFormat();
    }
    // Everything else gets the library's standard string conversion.
    return stringConverter.convert(type, value);
  }

  /**
   * The base class hands String targets to this method instead of convertToType.
   */
  @Override
  protected String convertToString(Object value) {
    return (String) convertToType(String.class, value);
  }

  @Override
  protected Class getDefaultType() {
    return String.class;
  }

}
