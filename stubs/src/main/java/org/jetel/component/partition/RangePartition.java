// Stand-in of the engine (the host): the partition of a record by ranges of its key.
package org.jetel.component.partition;

import java.util.Properties;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.RecordKey;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.ComponentNotReadyException;

/**
 * Each range is the inclusive upper bound of a partition: the key's field values joined by ','. A record
 * goes to the first partition whose bound its key does not exceed; keys above every bound, and the
 * partitions of bounds past the last one, fall to the last partition.
 */
public class RangePartition implements PartitionFunction {

	private final String[] ranges;
	private int numPartitions;
	private RecordKey key;
	private DataRecord[] bounds;

	public RangePartition(String[] ranges) {
		this.ranges = ranges;
	}

	@Override
	public void init(int numPartitions, RecordKey partitionKey, Properties parameters) throws ComponentNotReadyException {
		this.numPartitions = numPartitions;
		this.key = partitionKey;
		bounds = new DataRecord[ranges.length];
		for (int i = 0; i < ranges.length; i++) {
			String[] values = ranges[i].split(",", -1);
			if (values.length != key.getLength()) {
				throw new ComponentNotReadyException("Range \"" + ranges[i] + "\" needs " + key.getLength() + " value(s) of the key");
			}
			bounds[i] = DataRecordFactory.newRecord(key.getMetadata());
			bounds[i].init();
			try {
				for (int j = 0; j < values.length; j++) {
					bounds[i].getField(key.getKeyFields()[j]).fromString(values[j].trim());
				}
			} catch (BadDataFormatException e) {
				throw new ComponentNotReadyException("Invalid range \"" + ranges[i] + "\": " + e.getMessage(), e);
			}
		}
	}

	@Override
	public int getOutputPort(DataRecord record) {
		for (int i = 0; i < bounds.length; i++) {
			if (key.compare(record, bounds[i]) <= 0) {
				return Math.min(i, numPartitions - 1);
			}
		}
		return numPartitions - 1;
	}
}
