// Stand-in of the engine (the host): what a parser does with bad data, by data policy.
package org.jetel.exception;

public interface IParserExceptionHandler {

	/** The data policy the handler applies. */
	PolicyType getType();
}
