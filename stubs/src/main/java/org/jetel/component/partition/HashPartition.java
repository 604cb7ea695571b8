// Stand-in of the engine (the host): the partition of a record by the hash of its key.
package org.jetel.component.partition;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.RecordKey;

public class HashPartition implements PartitionFunction {

	private int numPartitions;
	private RecordKey key;

	@Override
	public void init(int numPartitions, RecordKey partitionKey, Properties parameters) {
		this.numPartitions = numPartitions;
		this.key = partitionKey;
	}

	@Override
	public int getOutputPort(DataRecord record) {
		return Math.floorMod(key.hashCode(record), numPartitions);
	}
}
