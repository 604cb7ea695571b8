/*
 * Combines per-record success flags with logical AND: one failed record makes the result false
 * until reset.
 */
package com.welvatec.cloveretl.component.barrier;

public class AndEvaluator implements SuccessEvaluator {

	@Override
	public boolean evaluate(boolean success) {
		if (!success) {
			result = false;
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
	}
	
	private boolean result = true;

}
