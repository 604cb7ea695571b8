// Stand-in of the engine (the host): which references an attribute value resolves.
package org.jetel.util.property;

public enum RefResFlag {
	/** Graph parameters and special characters such as \n. */
	ALL_REFERENCES,
	/** Graph parameters only. */
	SPEC_CHARACTERS_OFF,
	/** Nothing: the value as written. */
	ALL_OFF
}
