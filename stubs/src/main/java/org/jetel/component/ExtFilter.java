// Stand-in of the engine (the host): passes the records for which a filter expression holds to out 0, the others to out 1.
package org.jetel.component;

import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;

public class ExtFilter extends Node {

	public static final String XML_FILTEREXPRESSION_ATTRIBUTE = "filterExpression";

	private final String filterExpression;
	private RecordFilter filter;

	public ExtFilter(String id) {
		this(id, null);
	}

	public ExtFilter(String id, String filterExpression) {
		super(id);
		this.filterExpression = filterExpression;
	}

	@Override
	public String getType() {
		return "EXT_FILTER";
	}

	private RecordFilter createFilter() throws ComponentNotReadyException {
		return RecordFilterFactory.createFilter(filterExpression, getInputPort(0).getMetadata(), getGraph(), getId(), null);
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		if (!checkInputPorts(status, 1, 1) || !checkOutputPorts(status, 1, 2)) {
			return status;
		}
		try {
			createFilter();
		} catch (ComponentNotReadyException e) {
			status.add(e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL, XML_FILTEREXPRESSION_ATTRIBUTE);
		}
		return status;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		filter = createFilter();
	}

	/** Out 1, when it is not connected, drops the records the filter rejects. */
	@Override
	protected Result execute() throws Exception {
		InputPort in = getInputPort(0);
		OutputPort accepted = getOutputPort(0);
		OutputPort rejected = getOutputPort(1);
		DataRecord record = DataRecordFactory.newRecord(in.getMetadata());
		record.init();
		while (runIt && in.readRecord(record) != null) {
			if (filter.isValid(record)) {
				accepted.writeRecord(record);
			} else if (rejected != null) {
				rejected.writeRecord(record);
			}
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
}
