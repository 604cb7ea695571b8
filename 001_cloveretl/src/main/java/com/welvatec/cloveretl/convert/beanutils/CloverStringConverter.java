package com.welvatec.cloveretl.convert.beanutils;

import org.apache.commons.beanutils.Converter;
import org.jetel.util.string.CloverString;

/**
 * Creates CloverStrings from objects.
 * <code>null</code>s remain <code>null</code>s.
 * 
 *
 */
public class CloverStringConverter implements Converter {
  
  private ToStringConverter stringConverter = new ToStringConverter();

  public Object convert(Class type, Object value) {
    // The value goes through ToStringConverter's own rules (asked for a String, not for the
    // CloverString target), so dates become XML Schema text. A null result stays null instead of
    // being wrapped.
    String stringValue = (String)stringConverter.convertToType(String.class, value);
    return stringValue == null ? null : new CloverString(stringValue);
  }

}
