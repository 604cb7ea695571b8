/*
 * Combines per-record success flags with logical OR until reset.
 */
package com.welvatec.cloveretl.component.barrier;

public class OrEvaluator implements SuccessEvaluator {

	@Override
	public boolean evaluate(boolean success) {
		// The first record of a chunk replaces the initial true with false, so the result ends up
		// true only if some record succeeded.
		if (!decided) {
			decided = true;
			result = false;
		}
		if (success) {
			result = true;
		}
		return result;
	}

	@Override
	public boolean getResult() {
		return result;
	}

	@Override
	public void reset() {
		result = true;
		decided = false;
	}
	
	private boolean result = true;
	private boolean decided = false;

}
