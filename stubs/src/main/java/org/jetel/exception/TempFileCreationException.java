// Stand-in of the engine (the host): a temporary file could not be created.
package org.jetel.exception;

public class TempFileCreationException extends Exception {
	private static final long serialVersionUID = 1L;

	public TempFileCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
