// Stand-in of the engine (the host): the kind of a job, an ETL graph or a jobflow.
package org.jetel.graph;

public enum JobType {
	ETL_GRAPH, JOBFLOW
}
