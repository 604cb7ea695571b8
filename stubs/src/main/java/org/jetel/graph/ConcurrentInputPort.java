// Stand-in of the engine (the host): an input port that several threads read from, each record reaching one of them.
package org.jetel.graph;

import java.io.IOException;

import org.jetel.util.bytes.CloverBuffer;

public class ConcurrentInputPort {

	private final InputPortDirect port;

	public ConcurrentInputPort(InputPortDirect port) {
		this.port = port;
	}

	/** One reader at a time, so that end of data reaches every reader. */
	public synchronized boolean readRecordDirect(CloverBuffer record) throws IOException, InterruptedException {
		return port.readRecordDirect(record);
	}
}
