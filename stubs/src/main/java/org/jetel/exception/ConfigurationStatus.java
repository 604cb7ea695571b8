// Stand-in of the engine (the host): the problems checkConfig collects.
package org.jetel.exception;

import java.util.ArrayList;

import org.jetel.graph.Node;

public class ConfigurationStatus extends ArrayList<ConfigurationProblem> {
	private static final long serialVersionUID = 1L;

	public enum Severity {
		ERROR, WARNING, INFO
	}

	public enum Priority {
		HIGH, NORMAL, LOW
	}

	public void add(String message, Severity severity, Node node, Priority priority) {
		add(new ConfigurationProblem(message, severity, node, priority));
	}

	public void add(String message, Severity severity, Node node, Priority priority, String attributeName) {
		add(new ConfigurationProblem(message, severity, node, priority, attributeName));
	}

	public void add(String message, Exception e, Severity severity, Node node, Priority priority) {
		ConfigurationProblem problem = new ConfigurationProblem(message, severity, node, priority);
		problem.setCauseException(e);
		add(problem);
	}

	public void add(Exception e, Severity severity, Node node, Priority priority, String attributeName) {
		add(new ConfigurationProblem(e, severity, node, priority, attributeName));
	}
}
