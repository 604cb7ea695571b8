// Stand-in of the engine (the host): plain unchecked exception of the engine.
package org.jetel.exception;

public class JetelRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public JetelRuntimeException(String message) {
		super(message);
	}

	public JetelRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public JetelRuntimeException(Throwable cause) {
		super(cause);
	}
}
