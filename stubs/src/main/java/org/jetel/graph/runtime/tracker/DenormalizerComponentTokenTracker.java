// Stand-in of the engine (the host): the token tracker of components that make one record of several; plain here.
package org.jetel.graph.runtime.tracker;

import org.jetel.graph.Node;

public class DenormalizerComponentTokenTracker extends BasicComponentTokenTracker {

	public DenormalizerComponentTokenTracker(Node component) {
		super(component);
	}

	public DenormalizerComponentTokenTracker(Node component, int inputPort) {
		super(component);
	}
}
