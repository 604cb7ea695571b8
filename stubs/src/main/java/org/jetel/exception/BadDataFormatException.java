// Stand-in of the engine (the host): a value does not fit its field.
package org.jetel.exception;

public class BadDataFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public BadDataFormatException(String message) {
		super(message);
	}

	public BadDataFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
