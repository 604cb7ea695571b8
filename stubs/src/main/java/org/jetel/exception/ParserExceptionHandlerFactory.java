// Stand-in of the engine (the host): gives the exception handler of a data policy.
package org.jetel.exception;

public class ParserExceptionHandlerFactory {

	/** The handler that applies the given policy. */
	public static IParserExceptionHandler getHandler(final PolicyType policyType) {
		return () -> policyType;
	}
}
