// Stand-in of the engine (the host): a denormalize transform that runs interpreted transform-language functions.
package org.jetel.component.denormalize;

import org.apache.log4j.Logger;
import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.CTLAbstractTransformAdapter;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.TransformLangExecutorRuntimeException;
import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;
import org.jetel.util.ExceptionUtils;

/**
 * Runs the functions a subclass looked up: append() and appendOnError(string errorMessage, string stackTrace)
 * see the input record as $in.0, transform() and transformOnError(...) the output record as $out.0, clean() no
 * record. Each but clean returns an integer. An OnError function that the code lacks rethrows the error.
 */
public abstract class CTLRecordDenormalizeAdapter extends CTLAbstractTransformAdapter implements RecordDenormalize {

	protected static final DataRecord[] NO_DATA_RECORDS = new DataRecord[0];
	private static final Object[] NO_ARGUMENTS = new Object[0];

	protected final DataRecord[] inputRecords = new DataRecord[1];
	private final DataRecord[] outputRecords = new DataRecord[1];

	protected CLVFFunctionDeclaration appendFunction;
	protected CLVFFunctionDeclaration appendOnErrorFunction;
	protected CLVFFunctionDeclaration transformFunction;
	protected CLVFFunctionDeclaration transformOnErrorFunction;
	protected CLVFFunctionDeclaration cleanFunction;

	public CTLRecordDenormalizeAdapter(TransformLangExecutor executor, Logger logger) {
		super(executor, logger);
	}

	@Override
	public int append(DataRecord inRecord) throws TransformException {
		inputRecords[0] = inRecord;
		return integer(appendFunction, executor.executeFunction(appendFunction, NO_ARGUMENTS, inputRecords, NO_DATA_RECORDS));
	}

	@Override
	public int appendOnError(Exception exception, DataRecord inRecord) throws TransformException {
		if (appendOnErrorFunction == null) {
			throw new TransformException("Denormalization failed in append", exception);
		}
		inputRecords[0] = inRecord;
		return integer(appendOnErrorFunction, executor.executeFunction(appendOnErrorFunction, errorArguments(exception),
				inputRecords, NO_DATA_RECORDS));
	}

	@Override
	public int transform(DataRecord outRecord) throws TransformException {
		outputRecords[0] = outRecord;
		return integer(transformFunction, executor.executeFunction(transformFunction, NO_ARGUMENTS, NO_DATA_RECORDS, outputRecords));
	}

	@Override
	public int transformOnError(Exception exception, DataRecord outRecord) throws TransformException {
		if (transformOnErrorFunction == null) {
			throw new TransformException("Denormalization failed in transform", exception);
		}
		outputRecords[0] = outRecord;
		return integer(transformOnErrorFunction, executor.executeFunction(transformOnErrorFunction, errorArguments(exception),
				NO_DATA_RECORDS, outputRecords));
	}

	@Override
	public void clean() {
		executor.executeFunction(cleanFunction, NO_ARGUMENTS, NO_DATA_RECORDS, NO_DATA_RECORDS);
	}

	private static Object[] errorArguments(Exception exception) {
		return new Object[] { ExceptionUtils.getMessage(exception), ExceptionUtils.stackTraceToString(exception) };
	}

	private static int integer(CLVFFunctionDeclaration function, Object result) {
		if (!(result instanceof Integer)) {
			throw new TransformLangExecutorRuntimeException(function.getName() + "() function must return an integer");
		}
		return (Integer) result;
	}
}
