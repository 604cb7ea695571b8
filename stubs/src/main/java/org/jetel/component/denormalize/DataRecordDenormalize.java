// Stand-in of the engine (the host): the base of denormalize transforms written in Java.
package org.jetel.component.denormalize;

import java.util.Properties;

import org.jetel.component.AbstractDataTransform;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

/** Keeps the parameters and the output metadata; the OnError methods rethrow. */
public abstract class DataRecordDenormalize extends AbstractDataTransform implements RecordDenormalize {

	protected Properties parameters;
	protected DataRecordMetadata targetMetadata;

	@Override
	public boolean init(Properties parameters, DataRecordMetadata sourceMetadata, DataRecordMetadata targetMetadata)
			throws ComponentNotReadyException {
		this.parameters = parameters;
		this.targetMetadata = targetMetadata;
		return true;
	}

	@Override
	public int appendOnError(Exception exception, DataRecord inRecord) throws TransformException {
		throw new TransformException("Denormalization failed in append", exception);
	}

	@Override
	public int transformOnError(Exception exception, DataRecord outRecord) throws TransformException {
		throw new TransformException("Denormalization failed in transform", exception);
	}
}
