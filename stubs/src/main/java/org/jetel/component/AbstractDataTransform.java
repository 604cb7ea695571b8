// Stand-in of the engine (the host): the common base of transformations, holding their component.
package org.jetel.component;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;

public abstract class AbstractDataTransform implements Transform {

	protected Node node;
	protected String errorMessage;

	@Override
	public void setNode(Node node) {
		this.node = node;
	}

	@Override
	public TransformationGraph getGraph() {
		return node != null ? node.getGraph() : null;
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
	}

	@Override
	public String getMessage() {
		return errorMessage;
	}

	@Override
	public void finished() {
	}

	@Override
	public void reset() {
	}
}
