// Stand-in of the engine (the host): the token tracker of components that make their own tokens; plain here.
package org.jetel.graph.runtime.tracker;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.graph.Node;

public class FileOperationComponentTokenTracker extends BasicComponentTokenTracker {

	public FileOperationComponentTokenTracker(Node component) {
		super(component);
	}

	/** A new token (a record without fields) of the given name. */
	public DataRecord createToken(String name) {
		DataRecord token = DataRecordFactory.newToken(name);
		initToken(token);
		return token;
	}
}
