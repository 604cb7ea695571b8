// Stand-in of the engine (the host): SIMPLE_GATHER writes the records of all its inputs, one input after another, to every output.
package org.jetel.component;

import org.jetel.data.Defaults;
import org.jetel.graph.InputPort;
import org.jetel.graph.InputPortDirect;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.bytes.CloverBuffer;

public class SimpleGather extends Node {

	public SimpleGather(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return "SIMPLE_GATHER";
	}

	@Override
	protected Result execute() throws Exception {
		CloverBuffer record = CloverBuffer.allocateDirect(Defaults.Record.RECORD_INITIAL_SIZE, Defaults.Record.RECORD_LIMIT_SIZE);
		for (InputPort input : getInPorts()) {
			while (runIt && ((InputPortDirect) input).readRecordDirect(record)) {
				writeRecordBroadcastDirect(record);
			}
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
}
