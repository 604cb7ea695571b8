// Stand-in of the engine (the host): PARTITION sends each record of input 0 to one output, by a partition class or code, ranges of the key, the key's hash or in turn.
package org.jetel.component;

import java.util.Properties;

import org.jetel.component.partition.HashPartition;
import org.jetel.component.partition.PartitionFunction;
import org.jetel.component.partition.PartitionFunctionDescriptor;
import org.jetel.component.partition.RangePartition;
import org.jetel.component.partition.RoundRobinPartition;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.RecordKey;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;

public class Partition extends Node {

	private static final String[] ATTRIBUTES = { XML_ID_ATTRIBUTE, XML_TYPE_ATTRIBUTE, "partitionKey", "ranges", "partitionClass", "partitionSource", "partitionURL" };

	private String[] partitionKey;
	private String[] ranges;
	private String partitionClass;
	private String partitionSource;
	private String partitionURL;
	private Properties parameters;
	private PartitionFunction function;

	public Partition(String id, TransformationGraph graph) {
		super(id, graph);
	}

	protected void loadAttributesFromXML(ComponentXMLAttributes xattribs) {
		partitionKey = xattribs.exists("partitionKey") ? StringUtils.split(xattribs.getString("partitionKey", null)) : null;
		ranges = xattribs.exists("ranges") ? StringUtils.split(xattribs.getString("ranges", null)) : null;
		partitionClass = xattribs.getString("partitionClass", null);
		partitionSource = xattribs.getStringEx("partitionSource", null, RefResFlag.SPEC_CHARACTERS_OFF);
		partitionURL = xattribs.getString("partitionURL", null);
		parameters = xattribs.attributes2Properties(ATTRIBUTES);
	}

	@Override
	public String getType() {
		return "PARTITION";
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		if (getInputPort(0) == null) {
			return status;
		}
		try {
			createFunction();
		} catch (ComponentNotReadyException e) {
			status.add(e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL, null);
		}
		return status;
	}

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		createFunction();
	}

	private void createFunction() throws ComponentNotReadyException {
		RecordKey key = null;
		if (partitionKey != null) {
			key = new RecordKey(partitionKey, getInputPort(0).getMetadata());
			key.checkKey();
		}
		if (!StringUtils.isEmpty(partitionSource) || !StringUtils.isEmpty(partitionURL) || !StringUtils.isEmpty(partitionClass)) {
			TransformFactory<PartitionFunction> factory = TransformFactory.createTransformFactory(PartitionFunctionDescriptor.newInstance());
			factory.setTransform(partitionSource);
			factory.setTransformClass(partitionClass);
			factory.setTransformUrl(partitionURL);
			factory.setComponent(this);
			factory.setInMetadata(getInputPort(0).getMetadata());
			try {
				function = factory.createTransform();
			} catch (JetelRuntimeException e) {
				throw new ComponentNotReadyException(this, e.getMessage(), e);
			}
		} else if (ranges != null && key != null) {
			function = new RangePartition(ranges);
		} else if (key != null) {
			function = new HashPartition();
		} else {
			function = new RoundRobinPartition();
		}
		function.init(getOutPorts().size(), key, parameters);
	}

	@Override
	protected Result execute() throws Exception {
		DataRecord record = DataRecordFactory.newRecord(getInputPort(0).getMetadata());
		record.init();
		while (runIt && getInputPort(0).readRecord(record) != null) {
			writeRecord(function.getOutputPort(record), record);
		}
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
}
