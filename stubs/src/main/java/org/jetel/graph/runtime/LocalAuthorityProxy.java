// Stand-in of the engine (the host): the local, in-process authority proxy every graph has by default.
package org.jetel.graph.runtime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetel.exception.TempFileCreationException;
import org.jetel.graph.TransformationGraph;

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
}
