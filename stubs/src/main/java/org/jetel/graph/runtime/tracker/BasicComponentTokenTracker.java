// Stand-in of the engine (the host): a token tracker that tracks nothing.
package org.jetel.graph.runtime.tracker;

import org.apache.log4j.Level;
import org.jetel.data.DataRecord;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.runtime.IAuthorityProxy.RunStatus;

public class BasicComponentTokenTracker implements ComponentTokenTracker {

	protected final Node component;

	public BasicComponentTokenTracker(Node component) {
		this.component = component;
	}

	/**
	 * Empty in this stub, which records no tokens; the engine's tracker reports each new token to
	 * the run's token tracking.
	 */
	@Override
	public void initToken(DataRecord token) {
	}

	@Override
	public void freeToken(DataRecord token) {
	}

	@Override
	public void linkTokens(DataRecord sourceToken, DataRecord targetToken) {
	}

	@Override
	public void unifyTokens(DataRecord targetToken, DataRecord sourceToken) {
	}

	@Override
	public void logMessage(DataRecord token, Level level, String message, Throwable exception) {
		component.getLog().log(level, message, exception);
	}

	@Override
	public void jobFinished(DataRecord token, JobType jobType, RunStatus status) {
	}
}
