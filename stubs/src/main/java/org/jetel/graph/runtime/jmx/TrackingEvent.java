// Stand-in of the engine (the host): the events a run-status request can wait for.
package org.jetel.graph.runtime.jmx;

public enum TrackingEvent {
	GRAPH_FINISHED, JOBFLOW_FINISHED, PROFILER_JOB_FINISHED
}
