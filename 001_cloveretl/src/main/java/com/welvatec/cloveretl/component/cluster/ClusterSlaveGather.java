package com.welvatec.cloveretl.component.cluster;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.data.Defaults;
import org.jetel.data.formatter.ByteBufferFormatter;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.Result;
import org.jetel.util.bytes.CloverBuffer;

/**
 * Worker side of a cluster gather: sends the records of input 0 to the primary worker's gather of the
 * same id, where ClusterMasterGather reads them back. Output 0 gets nothing on this worker.
 */
public class ClusterSlaveGather extends ClusterComponentDelegate {

	private static final Log LOG = LogFactory.getLog(ClusterSlaveGather.class);

	private static final int INPUT_PORT_INDEX = 0;

	private InputPortDirect inputPort;
	private ByteBufferFormatter formatter;

	@Override
	public void prepare() throws ComponentNotReadyException {
		inputPort = node.getInputPortDirect(INPUT_PORT_INDEX);
	}

	@Override
	public void start() throws ComponentNotReadyException {
		formatter = new ByteBufferFormatter();
		try {
			formatter.setDataTarget(node.getGraph().getAuthorityProxy().getClusterGatherOutputStream(node.getId()));
		} catch (IOException e) {
			throw new ComponentNotReadyException(node, "Stream to the primary worker is not available.", e);
		}
	}

	/**
	 * The stream is closed only when the whole input has been sent, so that the primary takes a stopped
	 * worker's stream for broken, not for complete.
	 */
	@Override
	public Result run() throws Exception {
		CloverBuffer buffer = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		long count = 0;
		while (node.runIt() && inputPort.readRecordDirect(buffer)) {
			formatter.write(buffer);
			count++;
		}
		if (!node.runIt()) {
			return Result.ABORTED;
		}
		formatter.close();
		LOG.debug("ClusterGather-slave; " + count + " records sent to the primary worker");
		return Result.FINISHED_OK;
	}

	@Override
	public void finish() throws ComponentNotReadyException {
	}

	@Override
	public void reset() throws ComponentNotReadyException {
	}
}
