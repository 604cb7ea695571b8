// Stand-in of the engine (the host): a RecordTransform that runs interpreted transform-language code.
package org.jetel.component;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.CTLAbstractTransformAdapter;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.data.TLType;
import org.jetel.ctl.data.TLTypePrimitive;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * Runs {@code function integer transform()} and, when the code declares it,
 * {@code function integer transformOnError(string message, string cause)} for a failed transform.
 */
public class CTLRecordTransformAdapter extends CTLAbstractTransformAdapter implements RecordTransform {

	private CLVFFunctionDeclaration transformFunction;
	private CLVFFunctionDeclaration transformOnErrorFunction;

	public CTLRecordTransformAdapter(TransformLangExecutor executor, Logger logger) {
		super(executor, logger);
	}

	@Override
	public boolean init(Properties parameters, DataRecordMetadata[] sourcesMetadata, DataRecordMetadata[] targetMetadata)
			throws ComponentNotReadyException {
		super.init(new Object[0]);
		transformFunction = executor.getFunction("transform", new TLType[0]);
		transformOnErrorFunction = executor.getFunction("transformOnError", new TLType[] { TLTypePrimitive.STRING, TLTypePrimitive.STRING });
		if (transformFunction == null) {
			throw new ComponentNotReadyException("Required function transform() is missing");
		}
		return true;
	}

	@Override
	public int transform(DataRecord[] sources, DataRecord[] target) throws TransformException {
		return result(transformFunction, new Object[0], sources, target);
	}

	@Override
	public int transformOnError(Exception exception, DataRecord[] sources, DataRecord[] target) throws TransformException {
		if (transformOnErrorFunction == null) {
			throw new TransformException("Transform failed: " + exception.getMessage(), exception);
		}
		Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
		return result(transformOnErrorFunction, new Object[] { exception.getMessage(), cause.toString() }, sources, target);
	}

	private int result(CLVFFunctionDeclaration function, Object[] args, DataRecord[] sources, DataRecord[] target) throws TransformException {
		Object result = executor.executeFunction(function, args, sources, target);
		if (!(result instanceof Integer)) {
			throw new TransformException(function.getName() + "() returned no integer");
		}
		return (Integer) result;
	}
}
