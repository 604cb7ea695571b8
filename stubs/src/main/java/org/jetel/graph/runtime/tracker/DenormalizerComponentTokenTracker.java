// Stand-in of the engine (the host): the token tracker of a denormalizer; tracks nothing, as the basic one.
package org.jetel.graph.runtime.tracker;

import org.jetel.graph.Node;

public class DenormalizerComponentTokenTracker extends BasicComponentTokenTracker {

	public DenormalizerComponentTokenTracker(Node component) {
		super(component);
	}
}
