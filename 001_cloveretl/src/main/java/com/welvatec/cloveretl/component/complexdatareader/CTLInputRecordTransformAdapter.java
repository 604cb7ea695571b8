/*
 * Runs interpreted CTL code as an InputRecordTransform. init looks up the four functions by name
 * and parameter types and fails with ComponentNotReadyException if nextState or nextOutput is
 * absent. Each interface method places its int arguments in a reused argument array, runs the
 * function through the executor with the current record arrays, and accepts only an Integer
 * result. When initialState is absent, METADATA_ALL is returned; when finalState is absent,
 * METADATA_NONE is returned, the same defaults as CTLInputRecordTransform.
 */
package com.welvatec.cloveretl.component.complexdatareader;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.CTLAbstractTransformAdapter;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.TransformLangExecutorRuntimeException;
import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.string.Concatenate;

public final class CTLInputRecordTransformAdapter extends CTLAbstractTransformAdapter implements InputRecordTransform {

    private CLVFFunctionDeclaration initialStateFunction;
    private CLVFFunctionDeclaration nextStateFunction;
    private CLVFFunctionDeclaration nextOutputFunction;
    private CLVFFunctionDeclaration finalStateFunction;
    
    /**
     * The argument arrays are allocated once and reused; each call overwrites its slots just
     * before executing the function.
     */
    private Object[] noArguments = new Object[0];
    private Object[] nextStateArguments = new Object[1];
    private Object[] nextOutputArguments = new Object[2];
    private Object[] finalStateArguments = new Object[1];

	public CTLInputRecordTransformAdapter(TransformLangExecutor executor, Logger logger) {
		super(executor, logger);
	}

    @Override
	public boolean init(Properties parameters, DataRecordMetadata[] inputMetadata, DataRecordMetadata[] outputMetadata) throws ComponentNotReadyException {
        super.init(new Object[0]);
        // Each lookup passes the expected parameter types; a null result marks the function as
        // absent, which matters only for the two required functions checked below.
        initialStateFunction = executor.getFunction("initialState", new TLType[0]);
        nextStateFunction = executor.getFunction("nextState", new TLType[]{TLTypePrimitive.INTEGER});
        nextOutputFunction = executor.getFunction("nextOutput", new TLType[]{TLTypePrimitive.INTEGER, TLTypePrimitive.INTEGER});
        finalStateFunction = executor.getFunction("finalState", new TLType[]{TLTypePrimitive.INTEGER});
        // This check runs after all lookups, so a single exception names every missing required
        // function.
        checkRequiredFunctions();
        return true;
	}

	/**
	 * Joins the names of the missing functions with ", "; when both are missing, the message reads
	 * "Required function(s) nextState(), nextOutput() are missing!".
	 */
	private void checkRequiredFunctions() throws ComponentNotReadyException {
		Concatenate ctn = new Concatenate(", ");
		if (nextStateFunction == null) {
			ctn.append("nextState()");
		}
		if (nextOutputFunction == null) {
			ctn.append("nextOutput()");
		}
		if (!ctn.isEmpty()) {
			throw new ComponentNotReadyException("Required function(s) " + ctn.toString() + " are missing!");
		}
	}
	
    @Override
	public int initialState(DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		if (initialStateFunction == null) {
			// Same default as CTLInputRecordTransform.
			return ComplexDataParser.METADATA_ALL;
		}
		Object result = executor.executeFunction(initialStateFunction, noArguments, inputRecords, outputRecords);
		// Any other result, including null, falls through to the runtime exception below.
		if (result instanceof Integer) {
			return (int)result;
		}
		throw new TransformLangExecutorRuntimeException(initialStateFunction.getName() + "() function must return an int!");
	}

    @Override
	public int nextState(int lastRecordIdx, DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		// Boxes the int into the shared slot, where the CTL function receives it as its
		// lastRecordIdx argument.
		nextStateArguments[0] = lastRecordIdx;
		Object result = executor.executeFunction(nextStateFunction, nextStateArguments, inputRecords, outputRecords);
		if (result instanceof Integer) {
			return (int)result;
		}
		throw new TransformLangExecutorRuntimeException(nextStateFunction.getName() + "() function must return an int!");
	}

    @Override
	public int nextOutput(int lastRecordIdx, int seq, DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		// Slot 0 carries lastRecordIdx and slot 1 carries seq, in the order the function was
		// looked up with.
		nextOutputArguments[0] = lastRecordIdx;
		nextOutputArguments[1] = seq;
		Object result = executor.executeFunction(nextOutputFunction, nextOutputArguments, inputRecords, outputRecords);
		if (result instanceof Integer) {
			return (int)result;
		}
		throw new TransformLangExecutorRuntimeException(nextOutputFunction.getName() + "() function must return an int!");
	}

    @Override
	public int finalState(int lastRecordIdx, DataRecord[] inputRecords, DataRecord[] outputRecords) throws TransformException {
		// initialState and finalState are optional, unlike nextState and nextOutput, which init
		// already verified.
		if (finalStateFunction == null) {
			// No records are flushed at the end.
			return ComplexDataParser.METADATA_NONE;
		}
		finalStateArguments[0] = lastRecordIdx;
		Object result = executor.executeFunction(finalStateFunction, finalStateArguments, inputRecords, outputRecords);
		if (result instanceof Integer) {
			return (int)result;
		}
		throw new TransformLangExecutorRuntimeException(finalStateFunction.getName() + "() function must return an int!");

	}
    
}
