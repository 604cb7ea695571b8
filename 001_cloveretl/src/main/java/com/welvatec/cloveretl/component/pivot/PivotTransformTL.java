/*
 * Pivot transform driven by an interpreted CTL1 script. Init configures the script wrapper,
 * resolves nameField and valueField, runs an optional script init and prepares the optional script
 * functions, whose ids are -1 when absent. Each script function for index or value takes
 * precedence over the configured field. append and transform run the default pivot step first and
 * then the script's own append or transform when defined. pendingOutputs and appendCount carry
 * state across one group until clean.
 */
package com.welvatec.cloveretl.component.pivot;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetel.component.denormalize.RecordDenormalizeTL;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.exception.TransformException;
import org.jetel.interpreter.data.TLBooleanValue;
import org.jetel.interpreter.data.TLValue;
import org.jetel.interpreter.data.TLValueType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.ExceptionUtils;

public class PivotTransformTL extends RecordDenormalizeTL implements PivotTransform {

    public static final String GET_OUTPUT_FIELD_INDEX_FUNCTION_NAME = "getOutputFieldIndex";
    public static final String GET_OUTPUT_FIELD_VALUE_FUNCTION_NAME = "getOutputFieldValue";
    public static final String GET_OUTPUT_FIELD_INDEX_ON_ERROR_FUNCTION_NAME = "getOutputFieldIndexOnError";
    public static final String GET_OUTPUT_FIELD_VALUE_ON_ERROR_FUNCTION_NAME = "getOutputFieldValueOnError";
	
    /**
     * Prepared function ids; -1 means the script does not define the function.
     */
    private int indexFunctionId;
    private int valueFunctionId;
    private int indexOnErrorFunctionId;
    private int valueOnErrorFunctionId;
    /**
     * Single integer argument reused for every index or value call. The record number is written
     * into it just before each execution.
     */
    private final TLValue[] indexArguments = { TLValue.create(TLValueType.INTEGER) };
    
    private Map<Integer, Object> pendingOutputs = new HashMap<Integer, Object>();
    private int appendCount = 0;
    
    private int valueFieldIndex;
    private int nameFieldIndex;
    private DataRecordMetadata outputMetadata;

	public PivotTransformTL(Logger logger, String transformText) {
		super(logger, transformText);
	}
	
    @Override
	public boolean init(Properties parameters, DataRecordMetadata inMetadata, DataRecordMetadata outMetadata)
            throws ComponentNotReadyException {
        outputMetadata = outMetadata;
        // The wrapper is configured and initialized before any script function is executed or
        // prepared below.
        wrapper.setMetadata(new DataRecordMetadata[] { inMetadata }, new DataRecordMetadata[] { outMetadata });
        wrapper.setParameters(parameters);
        wrapper.setGraph(getGraph());
        wrapper.init();

        nameFieldIndex = inMetadata.getFieldPosition(parameters.getProperty("nameField"));
        valueFieldIndex  = inMetadata.getFieldPosition(parameters.getProperty("valueField"));
        
        TLValue customInitReturnValue = null;
        // A JetelException here is taken to mean the script has no init function. The return value
        // stays null, which init treats as success.
        try {
	        customInitReturnValue = wrapper.execute("init", null);
        } catch(JetelException e) { 
        	// ignore that there is no init function
        }
        
        appendFunction = wrapper.prepareOptionalFunctionExecution("append");
        appendOnErrorFunction = wrapper.prepareOptionalFunctionExecution("appendOnError");
        transformFunction = wrapper.prepareOptionalFunctionExecution("transform");
        transformOnErrorFunction = wrapper.prepareOptionalFunctionExecution("transformOnError");
        cleanFunction = wrapper.prepareOptionalFunctionExecution("clean");
        // validate
        indexFunctionId = wrapper.prepareOptionalFunctionExecution(GET_OUTPUT_FIELD_INDEX_FUNCTION_NAME);
        valueFunctionId = wrapper.prepareOptionalFunctionExecution(GET_OUTPUT_FIELD_VALUE_FUNCTION_NAME);
        indexOnErrorFunctionId = wrapper.prepareOptionalFunctionExecution(GET_OUTPUT_FIELD_INDEX_ON_ERROR_FUNCTION_NAME);
        valueOnErrorFunctionId = wrapper.prepareOptionalFunctionExecution(GET_OUTPUT_FIELD_VALUE_ON_ERROR_FUNCTION_NAME);
        // Each of index and value needs a source, either a field found in the input or a script
        // function. Example: nameField absent from the input and no getOutputFieldIndex function
        // makes init return false with the index message, whatever the script init returned. If
        // both are missing, both messages are concatenated.
        boolean indexDefined = nameFieldIndex != -1 || indexFunctionId != -1;
        boolean valueDefined = valueFieldIndex != -1 || valueFunctionId != -1;
        if(!(indexDefined && valueDefined)) {
            String msg = "";
            if(!indexDefined) {
                msg += "Index of output field is not defined; define nameField or " + GET_OUTPUT_FIELD_INDEX_FUNCTION_NAME + " function.";
            }
            if(!valueDefined) {
                msg += "Value for output field is not defined; define valueField or " + GET_OUTPUT_FIELD_VALUE_FUNCTION_NAME + " function.";
            }
            errorMessage = msg;
            return false;
        } else {
            // A script init result counts as success only when it is the TLBooleanValue.TRUE
            // instance itself.
            return (customInitReturnValue == null) ? true : (customInitReturnValue == TLBooleanValue.TRUE);
        }
    }
    
    @Override
	public int append(DataRecord inData) throws TransformException {
		int ret = appendDefault(inData);
		
		if (appendFunction != -1) {
			ret = super.append(inData);
		}
		
		appendCount++;
		
		return ret;
	}
	
	/**
	 * If a lookup and its error handler both fail, the error is rethrown only when the script has
	 * no append function. Otherwise it is logged and the pair is still stored, with index -1 or
	 * value null.
	 */
	private int appendDefault(DataRecord dataRecord) throws TransformException {
		int outputFieldIndex = -1;
		try {
			outputFieldIndex = getOutputFieldIndex(dataRecord, appendCount);
		} catch (Exception e) {
			logger.warn("Default append function failed", e);
			try {
				outputFieldIndex = getOutputFieldIndexOnError(e, dataRecord, appendCount);
			} catch (Exception e2) {
				if (appendFunction == -1) {
					throw new TransformException(e2);
				} else {
					logger.warn("appendOnError function failed", e2);
				}
			}
		}
		Object outputFieldValue = null;
		try {
			outputFieldValue = getOutputFieldValue(dataRecord, appendCount);
		} catch (Exception e) {
			logger.warn("Default append function failed", e);
			try {
				outputFieldValue = getOutputFieldValueOnError(e, dataRecord, appendCount);
			} catch (Exception e2) {
				if (appendFunction == -1) {
					throw new TransformException(e2);
				} else {
					logger.warn("appendOnError function failed", e2);
				}
			}
		}

		// if same record index is filled twice, the older data is discarded here
		pendingOutputs.put(outputFieldIndex, outputFieldValue);
		
		return 0;
	}
	
	@Override
	public int transform(DataRecord outData) throws TransformException {
		int ret = transformDefault(outData);
		
		if (transformFunction != -1) {
			ret = super.transform(outData);
		}
		
		return ret;
	}
	
	/**
	 * The first failing write hands control to transformOnError and returns its result, ending the
	 * loop. If that also throws, the error is rethrown only when no script transform exists;
	 * otherwise it is logged and the loop continues.
	 */
	private int transformDefault(DataRecord outData) throws TransformException {
		for (Map.Entry<Integer, Object> entry : pendingOutputs.entrySet()) {
			try {
				outData.getField(entry.getKey()).setValue(entry.getValue());
			} catch (Exception e) {
				logger.warn("Default transform function failed", e);
				try {
					return transformOnError(e, outData);
				} catch (Exception e2) {
					if (transformFunction == -1) {
						throw new TransformException(e2);
					} else {
						logger.warn("transformOnError function failed", e2);
					}
				}
			}
		}
		return 0;
	}
	
	@Override
	public void clean() {
		appendCount = 0;
		pendingOutputs.clear();
		
		if (cleanFunction != -1) {
			super.clean();
		}
	}
    
    @Override
	public int getOutputFieldIndex(DataRecord inRecord, int recNo) throws TransformException {
        indexArguments[0].getNumeric().setValue(recNo);
        return (indexFunctionId != -1) 
            ? wrapper.executePreparedFunction(indexFunctionId, inRecord, indexArguments).getNumeric().getInt()
            : resolveIndexByName(inRecord, recNo);
    }
    
    /**
     * Looks up the name field's text among the output field names and throws when either the input
     * field or the output name is missing.
     */
    private int resolveIndexByName(DataRecord inRecord, int recNo) throws TransformException {
    	if (nameFieldIndex == -1) {
    		throw new TransformException("nameField not set");
    	}
    	String name = inRecord.getField(nameFieldIndex).toString();
    	int index = outputMetadata.getFieldPosition(name);
    	if (index == -1) {
    		throw new TransformException("Field \"" + name + "\" doesn't exist in output metadata!!!");
    	}
    	return index;
    }

    @Override
	public Object getOutputFieldValue(DataRecord inRecord, int recNo) throws TransformException {
        indexArguments[0].getNumeric().setValue(recNo);
        return (valueFunctionId != -1) 
                ? wrapper.executePreparedFunction(valueFunctionId, inRecord, indexArguments).getValue()
                : resolveValue(inRecord, recNo);
    }
    
    private Object resolveValue(DataRecord inRecord, int recNo) throws TransformException {
    	if (valueFieldIndex == -1) {
    		throw new TransformException("valueField not set");
    	}
        return inRecord.getField(valueFieldIndex).getValueDuplicate();
    }

    @Override
	public int getOutputFieldIndexOnError(Exception exception, DataRecord dataRecord, int recNo) throws TransformException {
    	if (indexOnErrorFunctionId < 0) {
    		throw new TransformException("Method " + GET_OUTPUT_FIELD_INDEX_FUNCTION_NAME + " failed.", exception);
    	}
        onErrorArguments[0].setValue(ExceptionUtils.getMessage(null, exception));
        onErrorArguments[1].setValue(ExceptionUtils.stackTraceToString(exception));
        onErrorArguments[2].setValue(recNo);
        return wrapper.executePreparedFunction(indexOnErrorFunctionId, dataRecord, onErrorArguments).getNumeric().getInt();
    }
    
    @Override
	public Object getOutputFieldValueOnError(Exception exception, DataRecord dataRecord, int recNo) throws TransformException {
    	// Same as the index handler, but the script result becomes the stored value.
    	if (valueOnErrorFunctionId < 0) {
    		throw new TransformException("Method " + GET_OUTPUT_FIELD_VALUE_FUNCTION_NAME + " failed.", exception);
    	}
        onErrorArguments[0].setValue(ExceptionUtils.getMessage(null, exception));
        onErrorArguments[1].setValue(ExceptionUtils.stackTraceToString(exception));
        onErrorArguments[2].setValue(recNo);
        return wrapper.executePreparedFunction(valueOnErrorFunctionId, dataRecord, onErrorArguments).getValue();
    }

}
