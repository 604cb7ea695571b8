/*
 * Builds a java.net.URI from a String or from a URL's text form. Both go through the strict URI
 * parser. Any other input raises ConversionException.
 */
package com.welvatec.cloveretl.convert.beanutils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.converters.AbstractConverter;

/**
 * Converts <code>java.lang.String</code>, <code>java.net.URL</code> objects to java.net.URI.
 * 
 *
 */
public class URIConverter extends AbstractConverter {
  
  @Override
  protected Object convertToType(Class type, Object value) throws Throwable {
    if (value instanceof String) {
      try {
        // The parser is strict. For example, "a b" fails because of the space, and the
        // URISyntaxException becomes a ConversionException.
        return new URI((String)value);
      } catch (URISyntaxException e) {
        throw new ConversionException("Cannot create URI from " + value, e);
      }
    } else if (value instanceof URL) {
      try {
        // A URL's text can still be an invalid URI, for example when it has unescaped spaces.
        return new URI(value.toString());
      } catch (URISyntaxException e) {
        throw new ConversionException("Cannot create URI from " + value, e);
      }
    }
    // Reached for every other input type.
    throw new ConversionException("Cannot create URI from " + value);
  }

  @Override
  protected Class getDefaultType() {
    return URI.class;
  }

}
