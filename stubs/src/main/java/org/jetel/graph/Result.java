// Stand-in of the engine (the host): the result of a component or graph run.
package org.jetel.graph;

public enum Result {
	N_A, READY, RUNNING, WAITING, FINISHED_OK, ERROR, ABORTED, TIMEOUT;

	public boolean isStop() {
		return this == FINISHED_OK || this == ERROR || this == ABORTED || this == TIMEOUT;
	}
}
