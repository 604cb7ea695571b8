// Stand-in of the engine (the host): follows records (tokens) through a component; plain here.
package org.jetel.graph.runtime.tracker;

import org.apache.log4j.Level;
import org.jetel.data.DataRecord;
import org.jetel.graph.JobType;
import org.jetel.graph.runtime.IAuthorityProxy.RunStatus;

public interface ComponentTokenTracker {

	void initToken(DataRecord token);

	void freeToken(DataRecord token);

	void linkTokens(DataRecord sourceToken, DataRecord targetToken);

	void unifyTokens(DataRecord targetToken, DataRecord sourceToken);

	/** Writes the message to the component's log at the level. */
	void logMessage(DataRecord token, Level level, String message, Throwable exception);

	/** A job the token started has ended with the status. */
	void jobFinished(DataRecord token, JobType jobType, RunStatus status);
}
