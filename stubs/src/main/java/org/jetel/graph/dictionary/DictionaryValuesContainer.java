// Stand-in of the engine (the host): dictionary values handed to or taken from a job run, by entry name.
package org.jetel.graph.dictionary;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DictionaryValuesContainer {

	private final Map<String, Serializable> values = new LinkedHashMap<String, Serializable>();

	public void setValue(String key, Serializable value) {
		values.put(key, value);
	}

	/** The values by entry name, in the order they were set. */
	public Map<String, Serializable> getValues() {
		return Collections.unmodifiableMap(values);
	}
}
