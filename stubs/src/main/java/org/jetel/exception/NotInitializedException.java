// Stand-in of the engine (the host): a component was used before its init.
package org.jetel.exception;

import org.jetel.graph.Node;

public class NotInitializedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NotInitializedException(Node node) {
		super(node + " is not initialized");
	}
}
