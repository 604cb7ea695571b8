// Stand-in of the engine (the host): reads records as serialized bytes.
package org.jetel.graph;

import java.io.IOException;

import org.jetel.util.bytes.CloverBuffer;

public interface InputPortDirect extends InputPort {

	/** Puts the next record's bytes into the buffer, flipped for reading; false at end of data. */
	boolean readRecordDirect(CloverBuffer record) throws IOException, InterruptedException;
}
