// Stand-in of the engine (the host): tells TransformFactory how to make one kind of transformation.
package org.jetel.component;

import org.apache.log4j.Logger;
import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.ctl.TransformLangExecutor;

public interface TransformDescriptor<T> {

	/** The interface every transformation of this kind implements. */
	Class<T> getTransformClass();

	/** The base class of compiled transform-language code of this kind. */
	Class<? extends CTLAbstractTransform> getCompiledCTL2TransformClass();

	/** A transformation from code of the older language level. */
	T createCTL1Transform(String transformCode, Logger logger);

	/** A transformation that runs interpreted code. */
	T createInterpretedCTL2Transform(TransformLangExecutor executor, Logger logger);
}
