// Stand-in of the engine (the host): the transform of a denormalizer, which appends each record of a group and then fills one output record.
package org.jetel.component.denormalize;

import java.util.Properties;

import org.jetel.component.Transform;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/**
 * For each group: append for every input record, transform into a reset output record, then clean. A negative
 * result is an error; the OnError methods handle an exception of append or transform.
 */
public interface RecordDenormalize extends Transform {

	/** False when the transform cannot run; getMessage tells why. */
	boolean init(Properties parameters, DataRecordMetadata sourceMetadata, DataRecordMetadata targetMetadata)
			throws ComponentNotReadyException;

	int append(DataRecord inRecord) throws TransformException;

	int appendOnError(Exception exception, DataRecord inRecord) throws TransformException;

	int transform(DataRecord outRecord) throws TransformException;

	int transformOnError(Exception exception, DataRecord outRecord) throws TransformException;

	/** Called after each group. */
	void clean();
}
