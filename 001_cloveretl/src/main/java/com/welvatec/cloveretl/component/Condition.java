package com.welvatec.cloveretl.component;

import org.jetel.component.ExtFilter;

/**
 * An ExtFilter that reports its type as CONDITION; filtering is inherited unchanged.
 */
public class Condition extends ExtFilter {

	public static final String COMPONENT_TYPE = "CONDITION";

	public Condition(String id) {
		super(id);
	}

	public Condition(String id, String conditionExpressionString) {
		super(id,conditionExpressionString);
	}

	public String getType() {
		return COMPONENT_TYPE;
	}
	
}
