// Stand-in of the engine (the host): a type of the transform language.
package org.jetel.ctl.data;

public interface TLType {

	/** The type's keyword in the code. */
	String getName();
}
