// Stand-in of the engine (the host): a component stops the graph on purpose, with a message.
package org.jetel.exception;

public class UserAbortException extends JetelException {
	private static final long serialVersionUID = 1L;

	public UserAbortException(String message) {
		super(message);
	}
}
