package com.welvatec.cloveretl.component;

import java.util.Properties;

import org.jetel.component.AbstractDataTransform;
import org.jetel.component.RecordTransform;
import org.jetel.data.DataRecord;
import org.jetel.metadata.DataRecordMetadata;

/** Test transform given by class name: fills every output by field name from the inputs, the first input winning; writes all. */
public class CopyByNameTransform extends AbstractDataTransform implements RecordTransform {

	@Override
	public boolean init(Properties parameters, DataRecordMetadata[] sourcesMetadata, DataRecordMetadata[] targetMetadata) {
		return true;
	}

	@Override
	public int transform(DataRecord[] sources, DataRecord[] target) {
		for (DataRecord out : target) {
			for (int i = sources.length - 1; i >= 0; i--) {
				out.copyFieldsByName(sources[i]);
			}
		}
		return ALL;
	}

	@Override
	public int transformOnError(Exception exception, DataRecord[] sources, DataRecord[] target) {
		throw new IllegalStateException(exception);
	}
}
