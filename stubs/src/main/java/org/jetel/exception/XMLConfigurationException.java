// Stand-in of the engine (the host): a component's XML definition is wrong.
package org.jetel.exception;

public class XMLConfigurationException extends JetelException {
	private static final long serialVersionUID = 1L;

	public XMLConfigurationException(String message) {
		super(message);
	}

	public XMLConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
