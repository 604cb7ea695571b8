// Stand-in of the engine (the host): what every transformation a component runs has in common.
package org.jetel.component;

import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;

public interface Transform {

	void setNode(Node node);

	TransformationGraph getGraph();

	void preExecute() throws ComponentNotReadyException;

	void postExecute() throws ComponentNotReadyException;

	/** A message the transformation leaves for its component, such as the reason of a failure. */
	String getMessage();

	/** Called once after the last record. */
	void finished();

	void reset();
}
