// Stand-in of the engine (the host): SIMPLE_COPY writes each record of input 0 to every output.
package org.jetel.component;

import org.jetel.data.Defaults;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.util.bytes.CloverBuffer;

public class SimpleCopy extends Node {

	public SimpleCopy(String id) {
		super(id);
	}

	@Override
	public String getType() {
		return "SIMPLE_COPY";
	}

	@Override
	protected Result execute() throws Exception {
		InputPortDirect input = getInputPortDirect(0);
		CloverBuffer record = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		while (runIt && input.readRecordDirect(record)) {
			writeRecordBroadcastDirect(record);
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
}
