/*
 * Folds per-record success flags into one verdict per chunk.
 */
package com.welvatec.cloveretl.component.barrier;

public interface SuccessEvaluator {
	boolean evaluate(boolean success);
	boolean getResult();
	void reset();
}
