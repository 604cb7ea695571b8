// Stand-in of the engine (the host): a required XML attribute is missing.
package org.jetel.exception;

public class AttributeNotFoundException extends XMLConfigurationException {
	private static final long serialVersionUID = 1L;

	public AttributeNotFoundException(String attributeName) {
		super("Attribute " + attributeName + " not found");
	}
}
