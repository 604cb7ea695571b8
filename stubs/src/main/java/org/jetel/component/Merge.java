// Stand-in of the engine (the host): MERGE writes the records of its inputs, each sorted by mergeKey, to output 0 in key order.
package org.jetel.component;

import java.util.Arrays;
import java.util.List;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.RecordOrderedKey;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.key.KeyTokenizer;
import org.jetel.util.string.StringUtils;

public class Merge extends Node {

	private String[] mergeKeys;
	private RecordOrderedKey key;

	public Merge(String id, TransformationGraph graph) {
		super(id, graph);
	}

	public void setMergeKeys(String[] mergeKeys) {
		this.mergeKeys = mergeKeys;
	}

	@Override
	public String getType() {
		return "MERGE";
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		if (getInputPort(0) == null) {
			return status;
		}
		try {
			createKey();
		} catch (ComponentNotReadyException e) {
			status.add(e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL, "mergeKey");
		}
		return status;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		createKey();
	}

	private void createKey() throws ComponentNotReadyException {
		try {
			key = new RecordOrderedKey(KeyTokenizer.tokenizeRecordKey(StringUtils.join(Arrays.asList(mergeKeys), ";")), getInputPort(0).getMetadata());
		} catch (JetelException e) {
			throw new ComponentNotReadyException(this, "Invalid merge key: " + e.getMessage(), e);
		}
		key.checkKey();
	}

	/** Takes the smallest head record of the inputs each time; of equal ones, that of the lower port. */
	@Override
	protected Result execute() throws Exception {
		List<InputPort> inputs = getInPorts();
		DataRecord[] heads = new DataRecord[inputs.size()];
		for (int i = 0; i < heads.length; i++) {
			heads[i] = DataRecordFactory.newRecord(inputs.get(i).getMetadata());
			heads[i].init();
			heads[i] = inputs.get(i).readRecord(heads[i]);
		}
		while (runIt) {
			int min = -1;
			for (int i = 0; i < heads.length; i++) {
				if (heads[i] != null && (min < 0 || key.compare(heads[i], heads[min]) < 0)) {
					min = i;
				}
			}
			if (min < 0) {
				break;
			}
			writeRecord(0, heads[min]);
			heads[min] = inputs.get(min).readRecord(heads[min]);
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
}
