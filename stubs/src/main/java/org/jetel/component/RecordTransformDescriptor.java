// Stand-in of the engine (the host): tells TransformFactory how to make a RecordTransform.
package org.jetel.component;

import org.apache.log4j.Logger;
import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.ctl.TransformLangExecutor;

public class RecordTransformDescriptor implements TransformDescriptor<RecordTransform> {

	public static RecordTransformDescriptor newInstance() {
		return new RecordTransformDescriptor();
	}

	@Override
	public Class<RecordTransform> getTransformClass() {
		return RecordTransform.class;
	}

	/** The stand-in compiles no code: the common base. */
	@Override
	public Class<? extends CTLAbstractTransform> getCompiledCTL2TransformClass() {
		return CTLAbstractTransform.class;
	}

	@Override
	public RecordTransform createCTL1Transform(String transformCode, Logger logger) {
		throw new UnsupportedOperationException("Record transformations in the older language level are not supported");
	}

	@Override
	public RecordTransform createInterpretedCTL2Transform(TransformLangExecutor executor, Logger logger) {
		return new CTLRecordTransformAdapter(executor, logger);
	}
}
