/*
 * Names the ways that record success flags are combined: AND needs every record to succeed and OR
 * needs only one. AND is the default.
 */
package com.welvatec.cloveretl.component.barrier;

import org.jetel.exception.JetelRuntimeException;

public enum SuccessEvaluatorType {
	
	AND("AND") {
		@Override
		public SuccessEvaluator createInstance() {
			return new AndEvaluator();
		}
	},
	OR("OR") {
		@Override
		public SuccessEvaluator createInstance() {
			return new OrEvaluator();
		}
	},
	;
	
	private SuccessEvaluatorType(String id) {
		this.id = id;
	}
	
	public abstract SuccessEvaluator createInstance();

	public static SuccessEvaluatorType getDefault() {
		return AND;
	}

	/**
	 * The lookup by id ignores case; unmatched or null text throws.
	 */
	public static SuccessEvaluatorType fromString(String text) {
		for (SuccessEvaluatorType t : values()) {
			if (t.id.equalsIgnoreCase(text))
				return t;
		}
		throw new JetelRuntimeException("unknown type of success evaluator");
	}

	private String id;

}
