// Stand-in of the engine (the host): a field holds one value, a list or a map.
package org.jetel.metadata;

public enum DataFieldContainerType {
	SINGLE, LIST, MAP;

	public static DataFieldContainerType fromName(String name) {
		return name == null || name.isEmpty() ? SINGLE : valueOf(name.toUpperCase());
	}
}
