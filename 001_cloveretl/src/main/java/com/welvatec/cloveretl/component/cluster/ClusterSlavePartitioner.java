/*
 * Receives the records the primary worker routes to this worker and passes them on to output 0.
 * The component calls prepare, start, run and finish in that order: prepare requires the output
 * port, start opens the parser on the stream the authority proxy gives for this component's id,
 * run copies records, and finish closes the parser.
 */
package com.welvatec.cloveretl.component.cluster;

import java.io.IOException;

import org.jetel.data.Defaults;
import org.jetel.data.parser.ByteBufferParser;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.OutputPortDirect;
import org.jetel.graph.Result;
import org.jetel.util.bytes.CloverBuffer;

/**
 * Worker side of a cluster partitioner: writes to output 0 the records that the primary worker's
 * partitioner of the same id sends this worker. Input 0 is not read on this worker.
 */
public class ClusterSlavePartitioner extends ClusterComponentDelegate {

	private static final int OUTPUT_PORT_INDEX = 0;

	private OutputPortDirect outputPort;
	private ByteBufferParser parser;

	@Override
	public void prepare() throws ComponentNotReadyException {
		outputPort = node.getOutputPortDirect(OUTPUT_PORT_INDEX);
		if (outputPort == null) {
			throw new ComponentNotReadyException(node, "Output isn't connected!");
		}
	}

	@Override
	public void start() throws ComponentNotReadyException {
		// Records are parsed with the output port's metadata, so it has to match the record layout
		// the primary serializes.
		parser = new ByteBufferParser(outputPort.getMetadata());
		parser.init();
		try {
			parser.setDataSource(node.getGraph().getAuthorityProxy().getClusterPartitionerInputStream(node.getId()));
		} catch (IOException e) {
			throw new ComponentNotReadyException(node, "Stream from the primary worker is not available.", e);
		}
	}

	@Override
	public Result run() throws Exception {
		CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		// The loop ends when the stream has no more records, or when the component is stopped.
		while (node.runIt() && parser.getNext(buffer)) {
			outputPort.writeRecordDirect(buffer);
		}
		return node.runIt() ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void finish() throws ComponentNotReadyException {
		// The parser is null when start never ran, for example after prepare threw.
		if (parser != null) {
			parser.close();
		}
	}

	@Override
	public void reset() throws ComponentNotReadyException {
	}
}
