// Stand-in of the engine (the host): tells TransformFactory how to make a partition function.
package org.jetel.component.partition;

import org.apache.log4j.Logger;
import org.jetel.component.TransformDescriptor;
import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.exception.JetelRuntimeException;

public class PartitionFunctionDescriptor implements TransformDescriptor<PartitionFunction> {

	public static PartitionFunctionDescriptor newInstance() {
		return new PartitionFunctionDescriptor();
	}

	@Override
	public Class<PartitionFunction> getTransformClass() {
		return PartitionFunction.class;
	}

	@Override
	public Class<? extends CTLAbstractTransform> getCompiledCTL2TransformClass() {
		return CTLAbstractTransform.class;
	}

	/**
	 * Always throws in this stub, unlike the engine's descriptor, which builds a partition
	 * function from code of the older level.
	 */
	@Override
	public PartitionFunction createCTL1Transform(String transformCode, Logger logger) {
		throw new JetelRuntimeException("A partition function in the older language level is not supported");
	}

	@Override
	public PartitionFunction createInterpretedCTL2Transform(TransformLangExecutor executor, Logger logger) {
		return new CTLRecordPartitionAdapter(executor, logger);
	}
}
