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
  public Object convertToType(Class arg0, Object arg1) {
    // Calendars are printed as XML Schema dateTime text, including their zone offset. This check
    // must come before the generic fallback.
    if (arg1 instanceof Calendar) {
      return DatatypeConverter.printDateTime((Calendar)arg1);
    } else if (arg1 instanceof XMLGregorianCalendar) {
      return ((XMLGregorianCalendar)arg1).toXMLFormat();
    }
    // Everything else gets the library's standard string conversion.
    return stringConverter.convert(arg0, arg1);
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
