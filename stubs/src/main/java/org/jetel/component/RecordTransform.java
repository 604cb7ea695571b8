// Stand-in of the engine (the host): a transformation of input records into output records.
package org.jetel.component;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;
import org.jetel.metadata.DataRecordMetadata;

public interface RecordTransform extends Transform {

	/** Return value of transform: write no output record. */
	int SKIP = -1;

	/** Return value of transform: write every output record. */
	int ALL = Integer.MAX_VALUE;

	/** False when the transformation cannot run with these parameters and metadata. */
	boolean init(Properties parameters, DataRecordMetadata[] sourcesMetadata, DataRecordMetadata[] targetMetadata)
			throws ComponentNotReadyException;

	/**
	 * Fills the target records from the sources; returns ALL, the index of the one output port to write, SKIP, or a
	 * value below SKIP for an error.
	 */
	int transform(DataRecord[] sources, DataRecord[] target) throws TransformException;

	/** Called when transform threw; returns as transform does. */
	int transformOnError(Exception exception, DataRecord[] sources, DataRecord[] target) throws TransformException;
}
