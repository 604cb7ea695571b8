// Stand-in of the engine (the host): one problem found by checkConfig.
package org.jetel.exception;

import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;
import org.jetel.graph.Node;

public class ConfigurationProblem {

	private final String message;
	private final Severity severity;
	private final Node node;
	private String attributeName;
	private Throwable cause;

	public ConfigurationProblem(String message, Severity severity, Node node, Priority priority) {
		this(message, severity, node, priority, null);
	}

	/**
	 * The priority is dropped in this stub, while the engine's problem keeps it.
	 */
	public ConfigurationProblem(String message, Severity severity, Node node, Priority priority, String attributeName) {
		this.message = message;
		this.severity = severity;
		this.node = node;
		this.attributeName = attributeName;
	}

	public ConfigurationProblem(Exception e, Severity severity, Node node, Priority priority, String attributeName) {
		this(e.getMessage(), severity, node, priority, attributeName);
		this.cause = e;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public void setCauseException(Throwable cause) {
		this.cause = cause;
	}

	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String toString() {
		return severity + " " + (node != null ? node.getId() : "") + (attributeName != null ? " [" + attributeName + "]" : "") + ": " + message
				+ (cause != null && cause.getMessage() != null && !cause.getMessage().equals(message) ? " " + cause.getMessage() : "");
	}
}
