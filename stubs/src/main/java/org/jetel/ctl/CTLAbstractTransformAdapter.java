// Stand-in of the engine (the host): the base of transformations that run interpreted transform-language code.
package org.jetel.ctl;

import org.apache.log4j.Logger;
import org.jetel.component.AbstractDataTransform;
import org.jetel.exception.ComponentNotReadyException;

public abstract class CTLAbstractTransformAdapter extends AbstractDataTransform {

	protected final TransformLangExecutor executor;
	protected final Logger logger;

	public CTLAbstractTransformAdapter(TransformLangExecutor executor, Logger logger) {
		this.executor = executor;
		this.logger = logger;
	}

	/** Runs the code's global statements. */
	public void init(Object[] globalArguments) throws ComponentNotReadyException {
		executor.initGlobalScope();
	}
}
