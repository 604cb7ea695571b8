// Stand-in of the engine (the host): what a reader does with a bad record.
package org.jetel.exception;

public enum PolicyType {
	/** A bad record stops the run. */
	STRICT,
	/** A bad record is logged and skipped. */
	CONTROLLED,
	/** A bad record is skipped. */
	LENIENT;

	/** The policy of the given name in any case; STRICT for null or an empty name. */
	public static PolicyType valueOfIgnoreCase(String name) {
		if (name == null || name.isEmpty()) {
			return STRICT;
		}
		return valueOf(name.toUpperCase());
	}
}
