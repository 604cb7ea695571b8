/*
 * Base class for compiled CTL2 pivot transforms. For each appended input record, the text of the
 * name field selects an output field by name and the value field supplies that field's value. The
 * index and value pair is kept in pendingOutputs, and transform later copies every pair into the
 * output record. The expected call order is init, then append for each record of a group, then
 * transform, then clean to reset the counter and the map. Each public phase runs its default step
 * first and then an optional CTL entry point. inputRecord and outputRecord are set only inside
 * their phase, so getInputRecord and getOutputRecord can refuse access outside it.
 */
package com.welvatec.cloveretl.component.pivot;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.ctl.CTLEntryPoint;
import org.jetel.ctl.TransformLangExecutorRuntimeException;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.ExceptionUtils;

public abstract class CTLPivotTransform extends CTLAbstractTransform implements PivotTransform {

	/**
	 * Name under which the record number is passed to the CTL index functions.
	 */
	public static final String IDX_PARAM_NAME = "idx";

	/**
	 * Zero-based position of the next record within the current group. It is passed as recordNo
	 * and reset by clean.
	 */
	protected int recordCount = 0;
	// output field index -> value collected from the appended records
	protected Map<Integer, Object> pendingOutputs = new HashMap<Integer, Object>();

	/**
	 * Both positions come from init and are -1 when the configured field name is absent from the
	 * input metadata.
	 */
	private int valueFieldIndex;
	private int nameFieldIndex;
	private DataRecordMetadata outputMetadata;

	/**
	 * Non-null only during append or appendOnError. getInputRecord uses this to tell whether input
	 * access is allowed.
	 */
	protected DataRecord inputRecord = null;
	protected DataRecord outputRecord = null;

	@CTLEntryPoint(name = "init", required = false)
	protected boolean initialize() throws ComponentNotReadyException {
		return true;
	}
	
	@Override
	public int getOutputFieldIndex(DataRecord inRecord, int recordNo) throws TransformException {
		try {
			return resolveOutputFieldIndex(recordNo);
		} catch (ComponentNotReadyException e) {
			throw new TransformException("Generated transform class threw an exception!", e);
		}
	}

	@CTLEntryPoint(name = "getOutputFieldIndex", parameterNames = {IDX_PARAM_NAME}, required = false)
	protected int resolveOutputFieldIndex(int recordNo) throws ComponentNotReadyException, TransformException {
		if (nameFieldIndex == -1) {
			throw new TransformException("nameField not set");
		}
		// The text of the input name field is looked up as an output field name; an unknown name
		// fails.
		String name = inputRecord.getField(nameFieldIndex).toString();
		int index = outputMetadata.getFieldPosition(name);
		if (index == -1) {
			throw new TransformException("Field \"" + name + "\" doesn't exist in output metadata!!!");
		}
		return index;
	}

	@Override
	public int getOutputFieldIndexOnError(Exception exception, DataRecord inRecord, int recordNo) throws TransformException {
		try {
			return onOutputFieldIndexError(
				ExceptionUtils.getMessage(null, exception), 
				ExceptionUtils.stackTraceToString(exception), 
				recordNo
			);
		} catch (UnsupportedOperationException e) {
			throw new TransformException("getOutputFieldIndex failed!", exception);
		} catch (ComponentNotReadyException e) {
			throw new TransformException("Generated transform class threw an exception!", exception);
		}
	}

	@CTLEntryPoint(name = "getOutputFieldIndexOnError", parameterNames = {"errorMessage", "stackTrace", IDX_PARAM_NAME}, required = false)
	protected int onOutputFieldIndexError(String exceptionMessage, String stackTrace, int recordNo) 
			throws ComponentNotReadyException, TransformException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object getOutputFieldValue(DataRecord inRecord, int recordNo) throws TransformException {
		if (valueFieldIndex == -1) {
			throw new TransformException("valueField not set");
		}
		return inputRecord.getField(valueFieldIndex).getValueDuplicate();
	}

	@Override
	public Object getOutputFieldValueOnError(Exception exception, DataRecord inRecord, int recordNo) throws TransformException {
		throw new TransformException("Method getOutputFieldValue failed.", exception);
	}

	@Override
	public final int append(DataRecord inRecord) throws TransformException {
		int ret = 0;
		inputRecord = inRecord;
		
		int outputFieldIndex = -1;
		// Lookup failures are logged and go to their handler. If the handler also fails, its
		// exception is thrown and nothing is stored.
		try {
			outputFieldIndex = getOutputFieldIndex(inputRecord, recordCount);
		} catch (Exception e) {
			logger.warn("getOutputFieldIndex function failed", e);
			try {
				outputFieldIndex = getOutputFieldIndexOnError(e, inputRecord, recordCount);
			} catch (Exception e2) {
				throw new TransformException("getOutputFieldIndexOnError function failed", e2);
			}
		}
		Object outputFieldValue = null;
		try {
			outputFieldValue = getOutputFieldValue(inputRecord, recordCount);
		} catch (Exception e) {
			logger.warn("getOutputFieldValue function failed", e);
			try {
				outputFieldValue = getOutputFieldValueOnError(e, inputRecord, recordCount);
			} catch (Exception e2) {
				throw new TransformException("getOutputFieldValueOnError function failed", e2);
			}
		}

		// A later record resolving to the same output field replaces the earlier value. Example:
		// records named Q1, Q2, Q1 leave two entries, and Q1 holds the third record's value.
		pendingOutputs.put(outputFieldIndex, outputFieldValue);
		
		try {
			ret = appendRecord();
		} catch (ComponentNotReadyException e) {
			throw new TransformException("Generated transform class threw an exception!", e);
		}
		// Clearing here makes getInputRecord throw once append has returned.
		inputRecord = null;
		recordCount++;
		return ret;
	}
	
	/**
	 * CTL entry point called for each appended input record,
	 * after its output field index and value have been stored.
	 */
	@CTLEntryPoint(name = "append", required = false)
	protected int appendRecord() throws ComponentNotReadyException, TransformException {
		return 0;
	}

	@Override
	public final int appendOnError(Exception exception, DataRecord inRecord) throws TransformException {
		int ret = 0;
		// for exception handling method
		inputRecord = inRecord;

		try {
			ret = handleAppendError(
					ExceptionUtils.getMessage(null, exception),
					ExceptionUtils.stackTraceToString(exception)
				);
		} catch (UnsupportedOperationException e) {
			throw new TransformException("Denormalization failed!", exception);
		} catch (ComponentNotReadyException e) {
			throw new TransformException("Generated transform class threw an exception!", exception);
		}
		inputRecord = null;
		return ret;
	}
	
	/**
	 * CTL entry point handling errors of the append phase.
	 * 
	 * @param errorMessage		message of the exception
	 * @param stackTrace		stack trace of the exception
	 * @return					returned value of appendOnError()
	 */
	@CTLEntryPoint(
			name = "appendOnError", 
			parameterNames = {
					"errorMessage", "stackTrace"
			},
			required = false
		)
	protected int handleAppendError(String errorMessage, String stackTrace) throws ComponentNotReadyException, TransformException {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int transform(DataRecord outRecord) throws TransformException {
		int ret = 0;
		outputRecord = outRecord;
		
		for (Map.Entry<Integer, Object> entry : pendingOutputs.entrySet()) {
			try {
				outputRecord.getField(entry.getKey()).setValue(entry.getValue());
			} catch (Exception e) {
				logger.warn("Default transform function failed", e);
				try {
					transformOnError(e, outputRecord);
				} catch (Exception e2) {
					throw new TransformException("transformOnError function failed", e2);
				}
			}
		}

		try {
			// The CTL hook runs after the default writes, so it can read or change the filled
			// output record through getOutputRecord.
			ret = transformRecord();
		} catch (ComponentNotReadyException e) {
			throw new TransformException("Generated transform class threw an exception!", e);
		}
		outputRecord = null;
		return ret;
	}
	
	/**
	 * CTL entry point called after the collected values have been
	 * written into the output record.
	 */
	@CTLEntryPoint(name = "transform", required = false)
	protected int transformRecord() throws ComponentNotReadyException, TransformException {
		return 0;
	}

	@Override
	public final int transformOnError(Exception exception, DataRecord outRecord) throws TransformException {
		int ret = 0;
		// for exception handling method
		outputRecord = outRecord;
		
		try {
			ret = handleTransformError(
					ExceptionUtils.getMessage(null, exception),
					ExceptionUtils.stackTraceToString(exception)
				);
		} catch (UnsupportedOperationException e) {
			throw new TransformException("Denormalization failed!", exception);
		} catch (ComponentNotReadyException e) {
			throw new TransformException("Generated transform class threw an exception!", exception);
		}
		outputRecord = null;
		return ret;
	}
	
	/**
	 * CTL entry point handling errors of the transform phase.
	 * 
	 * @param errorMessage		message of the exception
	 * @param stackTrace		stack trace of the exception
	 * @return					returned value of transformOnError()
	 */
	@CTLEntryPoint(
			name = "transformOnError", 
			parameterNames = {
					"errorMessage", "stackTrace" 
			},
			required = false
		)
	protected int handleTransformError(String errorMessage, String stackTrace) throws ComponentNotReadyException, TransformException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clean() {
		recordCount = 0;
		pendingOutputs.clear();
		cleanUp();
	}

	@CTLEntryPoint(name = "clean", required = false)
	protected void cleanUp() {
	}
	
	/**
	 * Runs the inherited global-scope initialization, stores the target metadata and resolves both
	 * configured input fields. It then returns the CTL init result. Example: nameField "month" at
	 * input position 0 gives nameFieldIndex 0.
	 */
	public boolean init(Properties parameters, DataRecordMetadata sourceMetadata, DataRecordMetadata targetMetadata) throws ComponentNotReadyException {
		globalScopeInit();
		
		outputMetadata = targetMetadata;
		nameFieldIndex = sourceMetadata.getFieldPosition(parameters.getProperty("nameField"));
		valueFieldIndex = sourceMetadata.getFieldPosition(parameters.getProperty("valueField"));
		
		return initialize();
	}

	/**
	 * Only port 0 exists, and only within append or appendOnError.
	 */
	protected final DataRecord getInputRecord(int port) {
		if (inputRecord == null) {
			throw new TransformLangExecutorRuntimeException("Cannot access input records within this scope!");
		}
		return validateInputPort(port);
	}
	
	/**
	 * Only port 0 exists, and only within transform or transformOnError.
	 */
	protected final DataRecord getOutputRecord(int port) {
		if (outputRecord == null) {
			throw new TransformLangExecutorRuntimeException("Cannot access output records within this scope!");
		}
		return validateOutputPort(port);	
	}
	
	private DataRecord validateInputPort(int port) {
		if (port != 0) {
			throw new TransformLangExecutorRuntimeException(new Object[]{port}, "No input record defined for given index!");
		}
		return inputRecord; 
	}

	private DataRecord validateOutputPort(int port) {
		if (port != 0) {
			throw new TransformLangExecutorRuntimeException(new Object[]{port}, "No output record defined for given index!");
		}
		return outputRecord;
	}
}
