// Stand-in of the engine (the host): the graph's link to the job server and the cluster; a local one here.
package org.jetel.graph.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.JobType;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.TrackingEvent;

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

	/**
	 * Runs the job at jobUrl (relative to the context URL of runtimeContext) with the context's additional
	 * properties as parameters and its dictionary content as input dictionary values; returns when the run
	 * ends or, when the context is not synchronous, at once. A job that cannot be loaded ends in ERROR.
	 */
	public abstract RunStatus executeGraph(String jobUrl, GraphRuntimeContext runtimeContext);

	/**
	 * The status of run runId once it ends or the timeout (ms) passes: null waits for the end, 0 does not
	 * wait. The local runs give only the finish events, so every wait ends with the run.
	 */
	public abstract RunStatus getRunStatus(long runId, List<TrackingEvent> events, Long timeout) throws InterruptedException;

	/** Aborts run runId if it is running; returns its status once it has ended. */
	public abstract List<RunStatus> killJob(long runId, boolean killDaemonChildren);

	/** Aborts the running runs of the execution group; returns the status of each run of the group. */
	public abstract List<RunStatus> killExecutionGroup(String executionGroup, boolean killDaemonChildren);

	/** The state of a job run. */
	public static class RunStatus {
		public long runId;
		public String jobUrl;
		public String executionGroup;
		public JobType jobType;
		public Result status = Result.N_A;
		public Date startTime;
		public Date endTime;
		/** Milliseconds from the start to the end, or so far. */
		public long duration;
		public String errMessage;
		/** The id of the component that failed. */
		public String errComponent;
		private Throwable exception;
		/** The output dictionary values of a run that ended. */
		public DictionaryValuesContainer dictionaryOut = new DictionaryValuesContainer();
		public GraphTracking tracking;

		public Throwable getException() {
			return exception;
		}

		/** Keeps the failure and sets the status to ERROR. */
		public void setException(Throwable exception) {
			this.exception = exception;
			this.status = Result.ERROR;
		}

		@Override
		public String toString() {
			return "RunStatus[runId=" + runId + ", jobUrl=" + jobUrl + ", status=" + status + ", duration=" + duration
					+ (errMessage != null ? ", errMessage=" + errMessage : "") + "]";
		}
	}
}
