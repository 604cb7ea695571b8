// Stand-in of the engine (the host): how a dictionary or port source is read (the suffix of its URL).
package org.jetel.enums;

public enum ProcessingType {
	SOURCE("source"), DISCRETE("discrete"), STREAM("stream");

	private final String id;

	private ProcessingType(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/** The type with the given id; null when there is none. */
	public static ProcessingType fromString(String id) {
		for (ProcessingType type : values()) {
			if (type.id.equalsIgnoreCase(id)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return id;
	}
}
