// Stand-in of the engine (the host): writes records as serialized bytes.
package org.jetel.graph;

import java.io.IOException;

import org.jetel.util.bytes.CloverBuffer;

public interface OutputPortDirect extends OutputPort {

	/** Writes the buffer's bytes from its position to its limit as one record. */
	void writeRecordDirect(CloverBuffer record) throws IOException, InterruptedException;
}
