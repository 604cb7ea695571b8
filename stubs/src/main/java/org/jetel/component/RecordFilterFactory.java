// Stand-in of the engine (the host): builds a record filter from an expression of the transform-language subset.
package org.jetel.component;

import org.apache.commons.logging.Log;
import org.jetel.ctl.TransformLangExecutor;
import org.jetel.ctl.TransformLangExecutorRuntimeException;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;

public class RecordFilterFactory {

	/**
	 * A filter whose boolean expression reads the fields of records with this metadata. An expression outside the
	 * subset or one naming a field the metadata lacks fails here.
	 */
	public static RecordFilter createFilter(String filterExpression, DataRecordMetadata metadata, TransformationGraph graph,
			String componentId, Log logger) throws ComponentNotReadyException {
		final TransformLangExecutor executor = TransformLangExecutor.parseExpression(filterExpression);
		executor.checkFields(new DataRecordMetadata[] { metadata }, new DataRecordMetadata[0]);
		return new RecordFilter() {
			@Override
			public boolean isValid(DataRecord record) throws TransformException {
				Object value;
				try {
					value = executor.execute(new DataRecord[] { record }, null);
				} catch (TransformLangExecutorRuntimeException e) {
					throw new TransformException(e.getMessage(), e);
				}
				if (!(value instanceof Boolean)) {
					throw new TransformException("Filter expression of " + componentId + " gave " + value + ", not a boolean");
				}
				return (Boolean) value;
			}
		};
	}
}
