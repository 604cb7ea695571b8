// Stand-in of the engine (the host): the graph's link to the job server and the cluster; a local one here.
package org.jetel.graph.runtime;

import java.io.File;

import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.TransformationGraph;

public abstract class IAuthorityProxy {

	public static IAuthorityProxy getAuthorityProxy(TransformationGraph graph) {
		return graph.getAuthorityProxy();
	}

	/** A new, empty temporary file whose name starts with label and ends with suffix. */
	public abstract File newTempFile(String label, String suffix, int allocationHint) throws TempFileCreationException;

	/** The state of a job run. */
	public static class RunStatus {
	}
}
