// Stand-in of the engine (the host): plain checked exception of the engine.
package org.jetel.exception;

public class JetelException extends Exception {
	private static final long serialVersionUID = 1L;

	public JetelException(String message) {
		super(message);
	}

	public JetelException(String message, Throwable cause) {
		super(message, cause);
	}
}
