// Stand-in of the engine (the host): the transform of a normalizer, which makes several output records of each input record.
package org.jetel.component.normalize;

import org.jetel.component.Transform;
import org.jetel.data.DataRecord;
import org.jetel.exception.TransformException;

public interface RecordNormalize extends Transform {

	/** How many output records this input record gives. */
	int count(DataRecord source) throws TransformException;

	/** Fills the idx-th output record (reset before) of this input record. */
	void transform(DataRecord source, DataRecord target, int idx) throws TransformException;

	/** Called after the last output record of each input record. */
	void clean();
}
