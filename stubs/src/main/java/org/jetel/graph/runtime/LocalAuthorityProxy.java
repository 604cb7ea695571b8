// Stand-in of the engine (the host): the local, in-process authority proxy every graph has by default.
package org.jetel.graph.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.TempFileCreationException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.dictionary.DictionaryEntry;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.graph.runtime.jmx.TrackingEvent;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.file.FileUtils;

public class LocalAuthorityProxy extends IAuthorityProxy {

	private final TransformationGraph graph;

	public LocalAuthorityProxy(TransformationGraph graph) {
		this.graph = graph;
	}

	@Override
	public File newTempFile(String label, String suffix, int allocationHint) throws TempFileCreationException {
		try {
			return File.createTempFile(label, suffix);
		} catch (IOException e) {
			throw new TempFileCreationException("Cannot create a temporary file " + label + "*" + suffix, e);
		}
	}

	/** Null in a plain run. */
	private ClusterPipes cluster;
	private int workerIndex;

	/** The proxy of copy workerIndex of a graph run as a cluster in one process; copy 0 is the primary. */
	public LocalAuthorityProxy(TransformationGraph graph, ClusterPipes cluster, int workerIndex) {
		this(graph);
		this.cluster = cluster;
		this.workerIndex = workerIndex;
	}

	@Override
	public boolean isPrimaryWorker() {
		return workerIndex == 0;
	}

	@Override
	public InputStream[] getClusterGatherInputStreams(String componentId) {
		int workers = cluster == null ? 1 : cluster.getWorkers();
		InputStream[] streams = new InputStream[workers - 1];
		for (int i = 1; i < workers; i++) {
			streams[i - 1] = cluster.getInputStream(componentId, i);
		}
		return streams;
	}

	@Override
	public OutputStream getClusterGatherOutputStream(String componentId) throws IOException {
		return workerStreams().getOutputStream(componentId, workerIndex);
	}

	@Override
	public OutputStream[] getClusterPartitionerOutputStreams(String componentId) {
		int workers = cluster == null ? 1 : cluster.getWorkers();
		OutputStream[] streams = new OutputStream[workers - 1];
		for (int i = 1; i < workers; i++) {
			streams[i - 1] = cluster.getOutputStream(componentId, i);
		}
		return streams;
	}

	@Override
	public InputStream getClusterPartitionerInputStream(String componentId) throws IOException {
		return workerStreams().getInputStream(componentId, workerIndex);
	}

	private ClusterPipes workerStreams() throws IOException {
		if (cluster == null || workerIndex == 0) {
			throw new IOException("Only a worker other than the primary of a cluster run has this stream");
		}
		return cluster;
	}

	/** Every job run of this process by runId, whichever graph started it. */
	private static final Map<Long, Run> RUNS = new ConcurrentSkipListMap<Long, Run>();
	private static final AtomicLong LAST_RUN_ID = new AtomicLong();

	@Override
	public RunStatus executeGraph(String jobUrl, GraphRuntimeContext runtimeContext) {
		final Run run = new Run(LAST_RUN_ID.incrementAndGet(), jobUrl, runtimeContext);
		RUNS.put(run.runId, run);
		try {
			URL url = FileUtils.getFileURL(runtimeContext.getContextURL(), jobUrl);
			GraphRuntimeContext context = runtimeContext.createCopy();
			context.setContextURL(url);
			TransformationGraph job = TransformationGraphXMLReaderWriter.loadGraph(url, context);
			for (Map.Entry<String, Serializable> value : runtimeContext.getDictionaryContent().getValues().entrySet()) {
				DictionaryEntry entry = job.getDictionary().getEntry(value.getKey());
				if (entry == null || !entry.isInput()) {
					throw new XMLConfigurationException("Job " + jobUrl + " has no input dictionary entry " + value.getKey());
				}
				entry.setValue(value.getValue());
			}
			run.graph = job;
		} catch (Exception e) {
			run.end(Result.ERROR, e);
			return run.getStatus();
		}
		new Thread("run" + run.runId) {
			@Override
			public void run() {
				try {
					run.end(GraphRunner.executeGraph(run.graph), null);
				} catch (Throwable e) {
					run.end(Result.ERROR, e);
				}
			}
		}.start();
		if (runtimeContext.isSynchronousExecution()) {
			try {
				run.done.await();
			} catch (InterruptedException e) {
				run.kill();
				Thread.currentThread().interrupt();
			}
		}
		return run.getStatus();
	}

	@Override
	public RunStatus getRunStatus(long runId, List<TrackingEvent> events, Long timeout) throws InterruptedException {
		Run run = getRun(runId);
		if (timeout == null) {
			run.done.await();
		} else if (timeout > 0) {
			run.done.await(timeout, TimeUnit.MILLISECONDS);
		}
		return run.getStatus();
	}

	/** The local runs have no daemon children. */
	@Override
	public List<RunStatus> killJob(long runId, boolean killDaemonChildren) {
		return Collections.singletonList(getRun(runId).kill());
	}

	@Override
	public List<RunStatus> killExecutionGroup(String executionGroup, boolean killDaemonChildren) {
		List<RunStatus> statuses = new ArrayList<RunStatus>();
		for (Run run : RUNS.values()) {
			if (executionGroup.equals(run.executionGroup)) {
				statuses.add(run.kill());
			}
		}
		return statuses;
	}

	private static Run getRun(long runId) {
		Run run = RUNS.get(runId);
		if (run == null) {
			throw new JetelRuntimeException("No job run with runId " + runId);
		}
		return run;
	}

	/** One job run: its graph on a thread of its own, and its end. */
	private static final class Run {
		final long runId;
		final String jobUrl;
		final String executionGroup;
		final JobType jobType;
		final Date startTime = new Date();
		final CountDownLatch done = new CountDownLatch(1);
		volatile TransformationGraph graph;
		private boolean killed;
		private Date endTime;
		private Result result;
		private Throwable exception;

		Run(long runId, String jobUrl, GraphRuntimeContext context) {
			this.runId = runId;
			this.jobUrl = jobUrl;
			this.executionGroup = context.getExecutionGroup();
			this.jobType = context.getJobType();
		}

		synchronized void end(Result result, Throwable exception) {
			this.endTime = new Date();
			this.result = result;
			this.exception = exception;
			done.countDown();
		}

		/** Aborts the components until the run ends (an abort before they start would be undone). */
		RunStatus kill() {
			synchronized (this) {
				killed |= endTime == null;
			}
			boolean interrupted = false;
			while (done.getCount() > 0) {
				if (graph != null) {
					for (Node node : graph.getNodes().values()) {
						node.abort();
					}
				}
				try {
					done.await(50, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
			return getStatus();
		}

		synchronized RunStatus getStatus() {
			RunStatus status = new RunStatus();
			status.runId = runId;
			status.jobUrl = jobUrl;
			status.executionGroup = executionGroup;
			status.jobType = jobType;
			status.startTime = startTime;
			status.status = Result.RUNNING;
			status.duration = (endTime != null ? endTime.getTime() : System.currentTimeMillis()) - startTime.getTime();
			TransformationGraph graph = this.graph;
			if (graph != null) {
				status.tracking = tracking(graph);
			}
			if (endTime != null) {
				status.endTime = endTime;
				if (exception != null) {
					status.setException(exception);
					status.errMessage = ExceptionUtils.getMessage(exception);
				} else if (killed) {
					status.status = Result.ABORTED;
					status.errMessage = "Job killed";
				} else {
					status.status = result;
					status.errMessage = graph.getErrorMessage();
					status.errComponent = graph.getErrorNode() != null ? graph.getErrorNode().getId() : null;
					if (graph.getErrorException() != null) {
						status.setException(graph.getErrorException());
					}
					for (String name : graph.getDictionary().getKeys()) {
						DictionaryEntry entry = graph.getDictionary().getEntry(name);
						if (entry.isOutput()) {
							status.dictionaryOut.setValue(name, (Serializable) entry.getValue());
						}
					}
				}
			}
			return status;
		}

		private static GraphTracking tracking(TransformationGraph graph) {
			GraphTracking tracking = new GraphTracking();
			for (Node node : graph.getNodes().values()) {
				GraphTracking.NodeTracking nodeTracking = new GraphTracking.NodeTracking();
				nodeTracking.result = node.getResultCode();
				for (InputPort port : node.getInPorts()) {
					nodeTracking.inputRecords.put(port.getInputPortNumber(), port.getInputRecordCounter());
				}
				for (OutputPort port : node.getOutPorts()) {
					nodeTracking.outputRecords.put(port.getOutputPortNumber(), port.getOutputRecordCounter());
				}
				tracking.nodes.put(node.getId(), nodeTracking);
			}
			return tracking;
		}
	}
}
