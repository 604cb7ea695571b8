/*
 * Pivots the records appended between clean calls into one output record, where each appended
 * record puts one value into one output field. The field index comes from a CTL
 * getOutputFieldIndex function or, if that is absent, from looking up the text of nameField among
 * the output field names. The value comes from getOutputFieldValue or from valueField. append
 * collects index/value pairs in outputValues, transform writes them into the output record, and
 * clean resets both the map and the counter. The optional CTL append, transform and clean
 * functions run after the built-in step, and their return values win. init must run first, and
 * when it fails getMessage reports which source is missing.
 */
package com.welvatec.cloveretl.component.pivot;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetel.component.denormalize.CTLRecordDenormalizeAdapter;
import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.TransformLangExecutorRuntimeException;
import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.ExceptionUtils;

public class PivotDenormalizeAdapter extends CTLRecordDenormalizeAdapter implements PivotTransform {

	private final static String APPEND_ON_ERROR_FUNCTION = "appendOnError";
	private final static String GET_OUTPUT_FIELD_INDEX_FUNCTION = "getOutputFieldIndex";
	private final static String GET_OUTPUT_FIELD_VALUE_FUNCTION = "getOutputFieldValue";
	/**
	 * The on-error variants take the error message, the stack trace and the 0-based record count,
	 * in the order errorArgs is filled.
	 */
	private final static String GET_OUTPUT_FIELD_INDEX_ON_ERROR_FUNCTION = "getOutputFieldIndexOnError";
	private final static String GET_OUTPUT_FIELD_VALUE_ON_ERROR_FUNCTION = "getOutputFieldValueOnError";

	/**
	 * Each is null when the CTL code does not define the function with the requested signature,
	 * and null selects the field-based fallback or a TransformException.
	 */
	private CLVFFunctionDeclaration indexFunction;
	private CLVFFunctionDeclaration valueFunction;
	private CLVFFunctionDeclaration indexOnErrorFunction;
	private CLVFFunctionDeclaration valueOnErrorFunction;
	/**
	 * Argument arrays are reused across calls: indexArgs holds the record count, and errorArgs
	 * holds the message, stack trace and record count; each caller fills them just before
	 * executing.
	 */
	private final Object[] indexArgs = new Object[1];
	private final Object[] errorArgs = new Object[3];

	/**
	 * 0-based position of the next appended record since the last clean, passed to every index and
	 * value lookup.
	 */
	protected int recordCount = 0;
	/**
	 * Maps output field position to value; a later record mapping to the same position replaces
	 * the earlier one, e.g. names Q1, Q1 with values 10, 12 leave only 12 under Q1's position.
	 */
	protected Map<Integer, Object> outputValues = new HashMap<Integer, Object>();

	private int valueFieldIndex;
	private int nameFieldIndex;
	private DataRecordMetadata outputMetadata;
	private String initError;

	public PivotDenormalizeAdapter(TransformLangExecutor executor, Logger logger) {
		super(executor, logger);
	}

	public boolean init(Properties parameters, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata) throws ComponentNotReadyException {
		super.init(new Object[0]);
		outputMetadata = outMetadata;
		// getFieldPosition gives -1 when the input has no such field, and -1 means the CTL
		// function is then required.
		nameFieldIndex = inMetadata.getFieldPosition(parameters.getProperty("nameField"));
                valueFieldIndex = inMetadata.getFieldPosition(parameters.getProperty("valueField"));
		appendFunction = executor.getFunction("append", new TLType[0]);
		appendOnErrorFunction = executor.getFunction(APPEND_ON_ERROR_FUNCTION, new TLType[] { TLTypePrimitive.STRING, TLTypePrimitive.STRING });
        transformFunction = executor.getFunction("transform", new TLType[0]);
        transformOnErrorFunction = executor.getFunction("transformOnError", new TLType[] { TLTypePrimitive.STRING, TLTypePrimitive.STRING });
        cleanFunction = executor.getFunction("clean", new TLType[0]);
        indexFunction = executor.getFunction(GET_OUTPUT_FIELD_INDEX_FUNCTION, new TLType[] { TLTypePrimitive.INTEGER });
        valueFunction = executor.getFunction(GET_OUTPUT_FIELD_VALUE_FUNCTION, new TLType[] { TLTypePrimitive.INTEGER });
        indexOnErrorFunction = executor.getFunction(GET_OUTPUT_FIELD_INDEX_ON_ERROR_FUNCTION, new TLType[] { TLTypePrimitive.STRING,
				TLTypePrimitive.STRING, TLTypePrimitive.INTEGER });
        valueOnErrorFunction = executor.getFunction(GET_OUTPUT_FIELD_VALUE_ON_ERROR_FUNCTION, new TLType[] { TLTypePrimitive.STRING,
				TLTypePrimitive.STRING, TLTypePrimitive.INTEGER });
		
        // Index and value each need either an input field or a CTL function; when both exist, the
        // function takes precedence.
        boolean indexAvailable = nameFieldIndex != -1 || indexFunction != null;
        boolean valueAvailable = valueFieldIndex != -1 || valueFunction != null;
        if (indexAvailable && valueAvailable) {
        	return true;
        }
        
        // When both are missing, the two messages are concatenated into initError.
        initError = indexAvailable ? "" : "Index of output field is not defined; define nameField or " + GET_OUTPUT_FIELD_INDEX_FUNCTION +  " function.";
        initError += valueAvailable ? "" : "Value for output field is not defined; define valueField or " + GET_OUTPUT_FIELD_VALUE_FUNCTION +  " function.";
        return false;        
	}

	@Override
	public String getMessage() {
		String message = super.getMessage();
		// The base message takes priority, so initError shows only when the base has none.
		return message == null ? initError : message;
	}
	
	@Override
	public int append(DataRecord source) throws TransformException {
		// The built-in store always runs first and returns 0; a CTL append, if defined, then runs
		// on the same record and its result is returned instead.
		int returnValue = storeOutputField(source);
		if (appendFunction != null){
			returnValue = super.append(source);
		}
		return returnValue;
	}

	private int storeOutputField(DataRecord source) throws TransformException {
		int field = -1;
		try {
			// On failure the on-error hook is tried; only when that also fails and no CTL append
			// exists is the error thrown, otherwise it is just logged and the pair is still
			// stored.
			field = getOutputFieldIndex(source, recordCount);
		} catch (Exception e) {
			logger.warn("Default append function failed", e);
			try {
				field = getOutputFieldIndexOnError(e, source, recordCount);
			} catch (Exception ex) {
				if (appendFunction == null) {
					throw new TransformException(ex);
				} else {
					logger.warn(APPEND_ON_ERROR_FUNCTION + " function failed", ex);
				}
			}
		}
		
		Object value = null;
		try {
			value = getOutputFieldValue(source, recordCount);
		} catch (Exception e) {
			logger.warn("Default append function failed", e);
			try {
				value = getOutputFieldValueOnError(e, source, recordCount);
			} catch (Exception ex) {
				if (appendFunction == null) {
					throw new TransformException(ex);
				} else {
					logger.warn(APPEND_ON_ERROR_FUNCTION + " function failed", ex);
				}
			}
		}
		outputValues.put(field, value);
		// Advanced even when a lookup failed and was only logged, so the count keeps matching the
		// number of appended records.
		recordCount++;

		return 0;
	}
	
	@Override
	public int transform(DataRecord output) throws TransformException {
		// Stored values are written before any CTL transform runs, so that function sees them and
		// may overwrite them.
		int returnValue = writeOutputValues(output);
		if (transformFunction != null) {
			returnValue = super.transform(output);
		}
		return returnValue;
	}
	
	private int writeOutputValues(DataRecord record) throws TransformException {
		for (Map.Entry<Integer, Object> entry : outputValues.entrySet()) {
			try {
                record.getField(entry.getKey()).setValue(entry.getValue());
            } catch (Exception exception) {
            	logger.warn("Default transform function failed", exception);
				try {
					// The result of transformOnError ends the method, so entries after the failing
					// one are not written.
					return transformOnError(exception, record);
				} catch (Exception e) {
					if (transformFunction == null) {
						throw new TransformException(e);
					} else {
						logger.warn("transformOnError function failed", e);
					}
				}
            }
		}
		return 0;
	}

	@Override
	public void clean() {
		// The next group counts from 0 into an empty map; the CTL clean is called only when
		// defined.
		recordCount = 0;
		outputValues.clear();
		if (cleanFunction != null) {
			super.clean();
		}
	}
	
	@Override
	public int getOutputFieldIndex(DataRecord source, int recordCount) throws TransformException {
		indexArgs[0] = recordCount;
		// A CTL index function takes precedence over nameField.
		return indexFunction != null ?
				executeIndexFunction(indexFunction, source, indexArgs) : findIndexByNameField(source,recordCount);
	}
    
	/**
	 * find index of cell by name string
	 * 
	 * @param record a record
	 * @param recordCount 0-based count of record
	 * @return index of output field
	 * @throws TransformException
	 */
        private int findIndexByNameField(DataRecord record, int recordCount) throws TransformException {
        	if (nameFieldIndex == -1) {
        		throw new TransformException("nameField not set");
        	}
                // The name field's text is looked up as an output field name, for example "Q1"
                // gives the position of output field "Q1". An unknown name fails.
                String name = record.getField(nameFieldIndex).toString();
                int index = outputMetadata.getFieldPosition(name);
                if (index == -1) {
                	throw new TransformException("Field \"" + name + "\" doesn't exist in output metadata!!!");
                }
                return index;
        }
	
	private int executeIndexFunction(CLVFFunctionDeclaration function, DataRecord source, Object[] parameters) {
		// The source record is exposed to the CTL function as input record 0; the result must be a
		// non-null Integer, otherwise a runtime exception is thrown.
		inputRecords[0] = source;
		Object result = executor.executeFunction(function, parameters, inputRecords, NO_DATA_RECORDS);
		if (result != null && result instanceof Integer) {
			return (Integer) result;
		} else {
			throw new TransformLangExecutorRuntimeException(function.getName() + "() function must return 'int'");
		}
	}
	
	@Override
	public int getOutputFieldIndexOnError(Exception exception, DataRecord source, int recordCount) throws TransformException {
		// Without an on-error function, the original failure is wrapped and rethrown for
		// storeOutputField to handle.
		if (indexOnErrorFunction == null) {
			throw new TransformException(GET_OUTPUT_FIELD_INDEX_FUNCTION + " function failed!", exception);
		}
		errorArgs[0] = ExceptionUtils.getMessage(null, exception);
		errorArgs[1] = ExceptionUtils.stackTraceToString(exception);
		errorArgs[2] = recordCount;
		return executeIndexFunction(indexOnErrorFunction, source, errorArgs);
	}
	
	@Override
	public Object getOutputFieldValue(DataRecord source, int recordCount) throws TransformException {
		indexArgs[0] = recordCount;
		return valueFunction != null ?
				executeValueFunction(valueFunction, source, indexArgs) : readValueField(source,recordCount);
	}
	
	@Override
	public Object getOutputFieldValueOnError(Exception exception, DataRecord source, int recordCount) throws TransformException {
		if (valueOnErrorFunction == null) {
			throw new TransformException(GET_OUTPUT_FIELD_VALUE_FUNCTION + " function failed!", exception);
		}
		errorArgs[0] = ExceptionUtils.getMessage(null, exception);
		errorArgs[1] = ExceptionUtils.stackTraceToString(exception);
		errorArgs[2] = recordCount;
		return executor.executeFunction(valueOnErrorFunction, errorArgs, inputRecords, NO_DATA_RECORDS);
	}
    
	/**
	 * return value of output cell
	 * 
	 * @param record a record
	 * @param recordCount 0-based count of record
	 * @return Object
	 * @throws TransformException
	 */
        private Object readValueField(DataRecord record, int recordCount) throws TransformException {
        	// Fails when valueField was not found in the input metadata.
        	if (valueFieldIndex == -1) {
        		throw new TransformException("valueField not set");
        	}
        	return record.getField(valueFieldIndex).getValueDuplicate();
        }
	/**
	 * execute function
	 * 
	 * @param function a function
	 * @param source a source
	 * @param parameters a parameters
	 * @return Object
	 */
	private Object executeValueFunction(CLVFFunctionDeclaration function, DataRecord source, Object[] parameters) {
		inputRecords[0] = source;
		return executor.executeFunction(function, parameters, inputRecords, NO_DATA_RECORDS);
	}
}
