// Stand-in of the engine (the host): follows records (tokens) through a component; plain here.
package org.jetel.graph.runtime.tracker;

import org.jetel.data.DataRecord;

public interface ComponentTokenTracker {

	void initToken(DataRecord token);

	void freeToken(DataRecord token);

	void linkTokens(DataRecord sourceToken, DataRecord targetToken);

	void unifyTokens(DataRecord targetToken, DataRecord sourceToken);
}
