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
  protected Object convertToType(Class arg0, Object arg1) throws Throwable {
    // Only String and URL are accepted. Other CharSequences, and anything else, end in a
    // ConversionException.
    if (arg1 instanceof String) {
      try {
        return new URI((String)arg1);
      } catch (URISyntaxException e) {
        throw new ConversionException("Cannot create URI from " + arg1, e);
      }
    } else if (arg1 instanceof URL) {
      // A URL goes through its string form. A URL that is not valid URI syntax, for example one
      // with a space, fails here.
      try {
        return new URI(arg1.toString());
      } catch (URISyntaxException e) {
        throw new ConversionException("Cannot create URI from " + arg1, e);
      }
    }
    throw new ConversionException("Cannot create URI from " + arg1);
  }

  @Override
  protected Class getDefaultType() {
    return URI.class;
  }

}
