/*
 * Tells the component framework which PivotTransform implementation to use for each transformation
 * language: PivotTransformTL for CTL1 source text, PivotDenormalizeAdapter for interpreted CTL2,
 * and CTLPivotTransform as the class for compiled CTL2. getInstance returns a new descriptor on
 * each call.
 */
package com.welvatec.cloveretl.component.pivot;

import org.apache.log4j.Logger;
import org.jetel.component.TransformDescriptor;
import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.ctl.TransformLangExecutor;

public class PivotTransformDescriptor implements TransformDescriptor<PivotTransform> {
	
	private PivotTransformDescriptor() {}

	public static PivotTransformDescriptor getInstance() {
		return new PivotTransformDescriptor();
	}

	@Override
	public Class<PivotTransform> getTransformClass() {
		return PivotTransform.class;
	}

	@Override
	public Class<? extends CTLAbstractTransform> getCompiledCTL2TransformClass() {
		return CTLPivotTransform.class;
	}

	@Override
	public PivotTransform createCTL1Transform(String transformText, Logger logger) {
		return new PivotTransformTL(logger, transformText);
	}

	@Override
	public PivotTransform createInterpretedCTL2Transform(TransformLangExecutor executor, Logger logger) {
		return new PivotDenormalizeAdapter(executor, logger);
	}
}
