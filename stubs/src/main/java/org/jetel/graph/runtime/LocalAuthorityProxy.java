// Stand-in of the engine (the host): the local, in-process authority proxy every graph has by default.
package org.jetel.graph.runtime;

import org.jetel.graph.TransformationGraph;

public class LocalAuthorityProxy extends IAuthorityProxy {

	private final TransformationGraph graph;

	public LocalAuthorityProxy(TransformationGraph graph) {
		this.graph = graph;
	}
}
