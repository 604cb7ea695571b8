// Stand-in of the engine (the host): the tracking of a job run, each component's result and record counts.
package org.jetel.graph.runtime.jmx;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.jetel.graph.Result;

public class GraphTracking {

	/** By component id, in the order of the graph file. */
	public final Map<String, NodeTracking> nodes = new LinkedHashMap<String, NodeTracking>();

	/** One component: its result and the records read from each input port and written to each output port. */
	public static class NodeTracking {
		public Result result;
		public final Map<Integer, Long> inputRecords = new TreeMap<Integer, Long>();
		public final Map<Integer, Long> outputRecords = new TreeMap<Integer, Long>();
	}
}
