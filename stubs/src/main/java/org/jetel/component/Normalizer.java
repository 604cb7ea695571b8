// Stand-in of the engine (the host): writes the output records a normalize transform makes of each input record.
package org.jetel.component;

import org.jetel.component.normalize.RecordNormalize;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.graph.Node;
import org.jetel.graph.Result;

/** For each record of input 0: count, then transform for each index into a reset record written to output 0, then clean. */
public abstract class Normalizer extends Node {

	private final RecordNormalize norm;

	public Normalizer(String id, RecordNormalize norm) {
		super(id);
		this.norm = norm;
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		checkInputPorts(status, 1, 1);
		checkOutputPorts(status, 1, 1);
		return status;
	}

	@Override
	protected Result execute() throws Exception {
		DataRecord inRecord = DataRecordFactory.newRecord(getInputPort(0).getMetadata());
		inRecord.init();
		DataRecord outRecord = DataRecordFactory.newRecord(getOutputPort(0).getMetadata());
		outRecord.init();
		while (runIt && getInputPort(0).readRecord(inRecord) != null) {
			int count = norm.count(inRecord);
			for (int idx = 0; idx < count; idx++) {
				outRecord.reset();
				norm.transform(inRecord, outRecord, idx);
				writeRecord(0, outRecord);
			}
			norm.clean();
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
}
