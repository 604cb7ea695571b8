// Stand-in of the engine (the host): an error while transform-language code runs.
package org.jetel.ctl;

public class TransformLangExecutorRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TransformLangExecutorRuntimeException(String message) {
		super(message);
	}

	public TransformLangExecutorRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	/** An error about the given arguments; they are named in the message. */
	public TransformLangExecutorRuntimeException(Object[] arguments, String message) {
		super(message + " " + java.util.Arrays.toString(arguments));
	}
}
