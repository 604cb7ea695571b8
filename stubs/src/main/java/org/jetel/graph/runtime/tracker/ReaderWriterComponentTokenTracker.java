// Stand-in of the engine (the host): the token tracker of readers and writers; plain here.
package org.jetel.graph.runtime.tracker;

import org.jetel.graph.Node;

public class ReaderWriterComponentTokenTracker extends BasicComponentTokenTracker {

	public ReaderWriterComponentTokenTracker(Node component) {
		super(component);
	}
}
