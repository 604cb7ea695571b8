// Stand-in of the engine (the host): a partition function in transform-language code, function integer getOutputPort().
package org.jetel.component.partition;

import java.util.Properties;

import org.apache.log4j.Logger;
import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.CTLAbstractTransformAdapter;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.data.TLType;
import org.jetel.data.DataRecord;
import org.jetel.data.RecordKey;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;

public class CTLRecordPartitionAdapter extends CTLAbstractTransformAdapter implements PartitionFunction {

	private CLVFFunctionDeclaration function;

	public CTLRecordPartitionAdapter(TransformLangExecutor executor, Logger logger) {
		super(executor, logger);
	}

	@Override
	public void init(int numPartitions, RecordKey partitionKey, Properties parameters) throws ComponentNotReadyException {
		init(new Object[0]);
		function = executor.getFunction("getOutputPort", new TLType[0]);
		if (function == null) {
			throw new ComponentNotReadyException("Required function getOutputPort() is missing");
		}
	}

	@Override
	public int getOutputPort(DataRecord record) throws TransformException {
		Object port;
		try {
			port = executor.executeFunction(function, new Object[0], new DataRecord[] { record }, new DataRecord[0]);
		} catch (RuntimeException e) {
			throw new TransformException("getOutputPort() failed: " + e.getMessage(), e);
		}
		if (!(port instanceof Number)) {
			throw new TransformException("getOutputPort() must return an integer, not " + port);
		}
		return ((Number) port).intValue();
	}
}
