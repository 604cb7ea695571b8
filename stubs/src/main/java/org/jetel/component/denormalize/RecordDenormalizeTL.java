// Stand-in of the engine (the host): a denormalize transform in code of the older transform-language level.
package org.jetel.component.denormalize;

import org.apache.log4j.Logger;
import org.jetel.component.AbstractDataTransform;
import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;
import org.jetel.interpreter.TLCodeWrapper;
import org.jetel.interpreter.data.TLValue;
import org.jetel.interpreter.data.TLValueType;
import org.jetel.util.ExceptionUtils;

/**
 * A subclass prepares the function ids in init (-1 for a function the code lacks). append and the OnError
 * functions see the record as $in.0, transform and transformOnError the output record as $out.0; the OnError
 * functions get the error message and stack trace. A missing OnError function rethrows the error.
 */
public abstract class RecordDenormalizeTL extends AbstractDataTransform implements RecordDenormalize {

	private static final DataRecord[] NO_RECORDS = new DataRecord[0];

	protected final Logger logger;
	protected final TLCodeWrapper wrapper;

	protected int appendFunction = -1;
	protected int appendOnErrorFunction = -1;
	protected int transformFunction = -1;
	protected int transformOnErrorFunction = -1;
	protected int cleanFunction = -1;

	/** Error message, stack trace and, for subclasses that pass it, a record number. */
	protected final TLValue[] onErrorArguments = { TLValue.create(TLValueType.STRING), TLValue.create(TLValueType.STRING),
			TLValue.create(TLValueType.INTEGER) };

	public RecordDenormalizeTL(Logger logger, String transformCode) {
		this.logger = logger;
		this.wrapper = new TLCodeWrapper(transformCode);
	}

	@Override
	public int append(DataRecord inRecord) throws TransformException {
		return integer("append", wrapper.executePreparedFunction(appendFunction, inRecord, null));
	}

	@Override
	public int appendOnError(Exception exception, DataRecord inRecord) throws TransformException {
		if (appendOnErrorFunction < 0) {
			throw new TransformException("Denormalization failed in append", exception);
		}
		setErrorArguments(exception);
		return integer("appendOnError", wrapper.executePreparedFunction(appendOnErrorFunction, inRecord, onErrorArguments));
	}

	@Override
	public int transform(DataRecord outRecord) throws TransformException {
		return integer("transform", wrapper.executePreparedFunction(transformFunction, NO_RECORDS, new DataRecord[] { outRecord }, null));
	}

	@Override
	public int transformOnError(Exception exception, DataRecord outRecord) throws TransformException {
		if (transformOnErrorFunction < 0) {
			throw new TransformException("Denormalization failed in transform", exception);
		}
		setErrorArguments(exception);
		return integer("transformOnError", wrapper.executePreparedFunction(transformOnErrorFunction, NO_RECORDS,
				new DataRecord[] { outRecord }, onErrorArguments));
	}

	@Override
	public void clean() {
		wrapper.executePreparedFunction(cleanFunction, NO_RECORDS, NO_RECORDS, null);
	}

	private void setErrorArguments(Exception exception) {
		onErrorArguments[0].setValue(ExceptionUtils.getMessage(exception));
		onErrorArguments[1].setValue(ExceptionUtils.stackTraceToString(exception));
	}

	private static int integer(String function, TLValue result) throws TransformException {
		if (result == null || !(result.getValue() instanceof Integer)) {
			throw new TransformException(function + "() function must return an integer");
		}
		return (Integer) result.getValue();
	}
}
