// Stand-in of the engine (the host): runs code of the older transform-language level through the same subset interpreter.
package org.jetel.interpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.JetelException;
import org.jetel.graph.TransformationGraph;
import org.jetel.interpreter.data.TLValue;
import org.jetel.metadata.DataRecordMetadata;

/**
 * The code is parsed at {@link #init}; functions are found by name and called with TLValue arguments (missing
 * ones are null, extra ones unused). A function returning nothing gives null.
 */
public class TLCodeWrapper {

	private static final DataRecord[] NO_RECORDS = new DataRecord[0];

	private final String code;
	private DataRecordMetadata[] inMetadata = new DataRecordMetadata[0];
	private DataRecordMetadata[] outMetadata = new DataRecordMetadata[0];
	private TransformLangExecutor executor;
	private final List<CLVFFunctionDeclaration> prepared = new ArrayList<CLVFFunctionDeclaration>();

	public TLCodeWrapper(String code) {
		this.code = code;
	}

	/** The metadata the code's field references are checked against. */
	public void setMetadata(DataRecordMetadata[] inMetadata, DataRecordMetadata[] outMetadata) {
		this.inMetadata = inMetadata;
		this.outMetadata = outMetadata;
	}

	/** The subset has no access to parameters. */
	public void setParameters(Properties parameters) {
	}

	/** The subset has no access to the graph. */
	public void setGraph(TransformationGraph graph) {
	}

	/** Parses the code, checks its field references and runs its global statements. */
	public void init() throws ComponentNotReadyException {
		executor = TransformLangExecutor.parseProgram(code);
		executor.checkFields(inMetadata, outMetadata);
		executor.initGlobalScope();
	}

	/** Calls the named function without records; fails when the code has no such function. */
	public TLValue execute(String functionName, TLValue[] arguments) throws JetelException {
		CLVFFunctionDeclaration function = executor.getFunction(functionName);
		if (function == null) {
			throw new JetelException("No function " + functionName + " in the transformation code");
		}
		return call(function, NO_RECORDS, NO_RECORDS, arguments);
	}

	/** The id of the named function for executePreparedFunction; -1 when the code has none. */
	public int prepareOptionalFunctionExecution(String functionName) {
		CLVFFunctionDeclaration function = executor.getFunction(functionName);
		if (function == null) {
			return -1;
		}
		prepared.add(function);
		return prepared.size() - 1;
	}

	/** Calls a prepared function with the record as input 0. */
	public TLValue executePreparedFunction(int functionId, DataRecord inRecord, TLValue[] arguments) {
		return call(prepared.get(functionId), new DataRecord[] { inRecord }, NO_RECORDS, arguments);
	}

	/** Calls a prepared function with these input and output records. */
	public TLValue executePreparedFunction(int functionId, DataRecord[] inRecords, DataRecord[] outRecords, TLValue[] arguments) {
		return call(prepared.get(functionId), inRecords, outRecords, arguments);
	}

	private TLValue call(CLVFFunctionDeclaration function, DataRecord[] inRecords, DataRecord[] outRecords, TLValue[] arguments) {
		Object[] values = new Object[function.getParamTypes().length];
		for (int i = 0; arguments != null && i < values.length && i < arguments.length; i++) {
			values[i] = arguments[i].getValue();
		}
		Object result = executor.executeFunction(function, values, inRecords, outRecords);
		return function.getReturnType() == TLTypePrimitive.VOID ? null : TLValue.of(result);
	}
}
