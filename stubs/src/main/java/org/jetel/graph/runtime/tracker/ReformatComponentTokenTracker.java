// Stand-in of the engine (the host): the token tracker of a component that turns records into records; plain here.
package org.jetel.graph.runtime.tracker;

import org.jetel.graph.Node;

public class ReformatComponentTokenTracker extends BasicComponentTokenTracker {

	public ReformatComponentTokenTracker(Node component) {
		super(component);
	}
}
