package com.welvatec.cloveretl.component;

import java.util.Properties;

import org.jetel.component.partition.PartitionFunction;
import org.jetel.data.DataRecord;
import org.jetel.data.RecordKey;
import org.jetel.exception.TransformException;

/** Test helper: sends every record to port 0 after waiting the node's "delay" attribute (ms); a kill ends the wait. */
public class SlowPartition implements PartitionFunction {

	private long delay;

	@Override
	public void init(int numPartitions, RecordKey partitionKey, Properties parameters) {
		delay = Long.parseLong(parameters.getProperty("delay", "0"));
	}

	@Override
	public int getOutputPort(DataRecord record) throws TransformException {
		try {
			Thread.sleep(delay);
		} catch (InterruptedException e) {
			throw new TransformException("interrupted");
		}
		return 0;
	}
}
