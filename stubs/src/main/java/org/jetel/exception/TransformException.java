// Stand-in of the engine (the host): a transformation failed.
package org.jetel.exception;

public class TransformException extends JetelException {
	private static final long serialVersionUID = 1L;

	public TransformException(String message) {
		super(message);
	}

	public TransformException(String message, Throwable cause) {
		super(message, cause);
	}

	public TransformException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
