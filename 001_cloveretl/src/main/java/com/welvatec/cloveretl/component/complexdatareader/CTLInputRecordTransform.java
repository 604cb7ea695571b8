/*
 * Base class for compiled CTL transforms that steer ComplexDataParser. nextState, nextOutput and
 * finalState store the record arrays they receive and then call a protected delegate marked as a
 * CTL entry point, wrapping any TransformException the delegate throws. The generated subclass
 * overrides the delegates: nextState and nextOutput throw UnsupportedOperationException unless
 * overridden, while initialState defaults to METADATA_ALL and finalState defaults to
 * METADATA_NONE. getInputRecord and getOutputRecord give the CTL code bounds-checked access to the
 * arrays stored by the last call.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.jetel.ctl.CTLAbstractTransform;
import org.jetel.ctl.CTLEntryPoint;
import org.jetel.ctl.TransformLangExecutorRuntimeException;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

public abstract class CTLInputRecordTransform extends CTLAbstractTransform implements InputRecordTransform {

    /**
     * initialState never assigns these arrays, so on the first pass they are still null while
     * initialState code runs, and record access from there throws.
     */
    private DataRecord[] inputRecords = null;
    private DataRecord[] outputRecords = null;
    
	@Override
	public boolean init(Properties parameters, DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata) throws ComponentNotReadyException {
        // Runs the CTL global scope initialiser before any entry point is called; the properties
        // and metadata arguments are not used.
        globalScopeInit();
        return true;
	}

    @Override
	public int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		return initialStateDelegate();
	}

	@CTLEntryPoint(name = "initialState", required = true)
	protected int initialStateDelegate() throws TransformException {
		// Default when the CTL code defines no initialState.
		return ComplexDataParser.METADATA_ALL;
	}

    @Override
	public int nextState(int lastRecordIdx, DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		int result;
		// The arrays are stored before the delegate runs so that getInputRecord and
		// getOutputRecord inside the CTL code see the arrays of this call.
		this.inputRecords = inputRecords;
		this.outputRecords = outputRecords;
		try {
			result = processInputDelegate(lastRecordIdx);
		} catch (TransformException e) {
			// The CTL error is kept as the cause. Unchecked exceptions, such as the
			// UnsupportedOperationException of a delegate that was not overridden, pass through
			// without being wrapped.
			throw new TransformException("Generated transform class threw an exception!",e);
		}
		return result;
	}
	
	/**
	 * ComplexDataParser fills the CTL parameter lastRecordIdx with the selected input metadata
	 * index.
	 */
	@CTLEntryPoint(name = "nextState", parameterNames = { "lastRecordIdx" }, required = true)
	protected int processInputDelegate(int lastRecordIdx) throws TransformException {
		// Unless a subclass overrides this, the first nextState call fails with this unchecked
		// exception, which the catch in nextState does not wrap.
		throw new UnsupportedOperationException();
	}

    @Override
	public int nextOutput(int lastRecordIdx, int seq, DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		int result;
		this.inputRecords = inputRecords;
		this.outputRecords = outputRecords;
		try {
			result = setOutputDelegate(lastRecordIdx, seq);
		} catch (TransformException e) {
			throw new TransformException("Generated transform class threw an exception!",e);
		}
		return result;
	}
	
	@CTLEntryPoint(name = "nextOutput", parameterNames = { "lastRecordIdx", "seq" }, required = true)
	protected int setOutputDelegate(int lastRecordIdx, int seq) throws TransformException {
		// Unless a subclass overrides this, nextOutput fails here; seq counts the calls made since
		// the last input selection, starting at 0.
		throw new UnsupportedOperationException();
	}

    @Override
	public int finalState(int lastRecordIdx, DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		int result;
		this.inputRecords = inputRecords;
		this.outputRecords = outputRecords;
		try {
			result = finalStateDelegate(lastRecordIdx);
		} catch (TransformException e) {
			throw new TransformException("Generated transform class threw an exception!",e);
		}
		return result;
	}

	@CTLEntryPoint(name = "finalState", parameterNames = { "lastRecordIdx" }, required = true)
	protected int finalStateDelegate(int lastRecordIdx) throws TransformException {
		// By default nothing is flushed at the end.
		return ComplexDataParser.METADATA_NONE;
	}

    /**
     * Throws a CTL runtime exception when no arrays have been stored yet or when index is outside
     * 0..length-1; for example, index 2 with two input records fails.
     */
    protected final DataRecord getInputRecord(int index) {
		if (inputRecords == null) {
			throw new TransformLangExecutorRuntimeException("Cannot access input records within this scope!");
		}
		if (index < 0 || index >= inputRecords.length) {
			throw new TransformLangExecutorRuntimeException(new Object[] { index }, "No input record defined for given index!");
		}
		return inputRecords[index];
	}
	
    /**
     * Same checks as getInputRecord, applied to the output array of the last call.
     */
    protected final DataRecord getOutputRecord(int index) {
		if (outputRecords == null) {
			throw new TransformLangExecutorRuntimeException("Cannot access output records within this scope!");
		}
		if (index < 0 || index >= outputRecords.length) {
			throw new TransformLangExecutorRuntimeException(new Object[] { index }, "No output record defined for given index!");
		}
		return outputRecords[index];
	}
	
}
