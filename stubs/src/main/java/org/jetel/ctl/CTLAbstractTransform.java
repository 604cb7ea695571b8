// Stand-in of the engine (the host): the base of transformations compiled from transform-language code.
package org.jetel.ctl;

import org.apache.log4j.Logger;
import org.jetel.component.AbstractDataTransform;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;

public abstract class CTLAbstractTransform extends AbstractDataTransform {

	protected final Logger logger = Logger.getLogger(getClass());

	/** Runs the code's global statements. */
	protected abstract void globalScopeInit() throws ComponentNotReadyException;

	protected abstract DataRecord getInputRecord(int index);

	protected abstract DataRecord getOutputRecord(int index);
}
