// Stand-in of the engine (the host): the graph's link to the job server and the cluster; a local one here.
package org.jetel.graph.runtime;

import org.jetel.graph.TransformationGraph;

public abstract class IAuthorityProxy {

	public static IAuthorityProxy getAuthorityProxy(TransformationGraph graph) {
		return graph.getAuthorityProxy();
	}

	/** The state of a job run. */
	public static class RunStatus {
	}
}
