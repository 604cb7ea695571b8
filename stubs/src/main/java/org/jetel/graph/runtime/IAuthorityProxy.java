// Stand-in of the engine (the host): the graph's link to the job server and the cluster; a local one here.
package org.jetel.graph.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.TransformationGraph;

public abstract class IAuthorityProxy {

	public static IAuthorityProxy getAuthorityProxy(TransformationGraph graph) {
		return graph.getAuthorityProxy();
	}

	/** A new, empty temporary file whose name starts with label and ends with suffix. */
	public abstract File newTempFile(String label, String suffix, int allocationHint) throws TempFileCreationException;

	/** True on the primary worker of a cluster run, and in a plain run. */
	public abstract boolean isPrimaryWorker();

	/** On the primary: one stream per other worker, carrying that worker's records to the gather componentId. */
	public abstract InputStream[] getClusterGatherInputStreams(String componentId) throws IOException;

	/** On another worker: the stream of its records to the primary's gather componentId. */
	public abstract OutputStream getClusterGatherOutputStream(String componentId) throws IOException;

	/** On the primary: one stream per other worker, carrying the records the partitioner componentId gives it. */
	public abstract OutputStream[] getClusterPartitionerOutputStreams(String componentId) throws IOException;

	/** On another worker: the stream of the records the primary's partitioner componentId gives it. */
	public abstract InputStream getClusterPartitionerInputStream(String componentId) throws IOException;

	/** The state of a job run. */
	public static class RunStatus {
	}
}
