// Stand-in of the engine (the host): a component or resource is not ready.
package org.jetel.exception;

import org.jetel.graph.Node;

public class ComponentNotReadyException extends Exception {
	private static final long serialVersionUID = 1L;

	public ComponentNotReadyException(String message) {
		super(message);
	}

	public ComponentNotReadyException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public ComponentNotReadyException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The node is dropped in this stub, while the engine's exception keeps the graph element it is
	 * given.
	 */
	public ComponentNotReadyException(Node node, String message) {
		super(message);
	}

	public ComponentNotReadyException(Node node, String message, Throwable cause) {
		super(message, cause);
	}

	public ComponentNotReadyException(Node node, String attributeName, String message) {
		super(message);
	}
}
