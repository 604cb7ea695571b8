// Stand-in of the engine (the host): chooses the partition of each record.
package org.jetel.component.partition;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.RecordKey;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.TransformException;

public interface PartitionFunction {

	/** Called once before the first record; partitionKey is null when the component has none. */
	void init(int numPartitions, RecordKey partitionKey, Properties parameters) throws ComponentNotReadyException;

	/** The partition of the record, 0 to numPartitions - 1. */
	int getOutputPort(DataRecord record) throws TransformException;
}
