// Stand-in of the engine (the host): records go to the partitions in turn.
package org.jetel.component.partition;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.RecordKey;

public class RoundRobinPartition implements PartitionFunction {

	private int numPartitions;
	private int last = -1;

	@Override
	public void init(int numPartitions, RecordKey partitionKey, Properties parameters) {
		this.numPartitions = numPartitions;
	}

	@Override
	public int getOutputPort(DataRecord record) {
		last = (last + 1) % numPartitions;
		return last;
	}
}
