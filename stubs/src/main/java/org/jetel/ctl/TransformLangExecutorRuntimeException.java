// Stand-in of the engine (the host): an error while transform-language code runs.
package org.jetel.ctl;

import java.util.Arrays;

public class TransformLangExecutorRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransformLangExecutorRuntimeException(String message) {
		super(message);
	}

	public TransformLangExecutorRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/** An error with the values it concerns. */
	public TransformLangExecutorRuntimeException(Object[] arguments, String message) {
		super(message + " " + Arrays.toString(arguments));
	}
}
