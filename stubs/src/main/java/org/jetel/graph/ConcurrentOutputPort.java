// Stand-in of the engine (the host): an output port that several threads write to.
package org.jetel.graph;

import java.io.IOException;

import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.bytes.CloverBuffer;

/**
 * Wraps another output port so that several threads can write to it: writing a record, writing raw
 * bytes and sending end of data are synchronized, and the other calls pass straight through.
 */
public class ConcurrentOutputPort implements OutputPortDirect {

	private final OutputPortDirect port;

	public ConcurrentOutputPort(OutputPortDirect port) {
		this.port = port;
	}

	@Override
	public synchronized void writeRecord(DataRecord record) throws IOException, InterruptedException {
		port.writeRecord(record);
	}

	@Override
	public synchronized void writeRecordDirect(CloverBuffer record) throws IOException, InterruptedException {
		port.writeRecordDirect(record);
	}

	@Override
	public synchronized void eof() throws InterruptedException {
		port.eof();
	}

	@Override
	public DataRecordMetadata getMetadata() {
		return port.getMetadata();
	}

	@Override
	public int getOutputPortNumber() {
		return port.getOutputPortNumber();
	}

	@Override
	public long getOutputRecordCounter() {
		return port.getOutputRecordCounter();
	}
}
