package com.welvatec.cloveretl.component.cluster;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.graph.Node;
import org.jetel.graph.Result;

/**
 * The work of a cluster component on one worker. The component attaches the delegate to itself, then
 * calls prepare and start in its preExecute, run in its execute, finish in its postExecute and reset in
 * its reset. The delegate reaches ports, graph and id through the attached node.
 */
public abstract class ClusterComponentDelegate {

	protected Node node;

	public void attach(Node node) {
		this.node = node;
	}

	/**
	 * Reads the ports and the settings.
	 */
	public abstract void prepare() throws ComponentNotReadyException;

	/**
	 * Opens the streams to the other workers.
	 */
	public abstract void start() throws ComponentNotReadyException;

	public abstract Result run() throws Exception;

	public abstract void finish() throws ComponentNotReadyException;

	public abstract void reset() throws ComponentNotReadyException;

	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		return status;
	}
}
