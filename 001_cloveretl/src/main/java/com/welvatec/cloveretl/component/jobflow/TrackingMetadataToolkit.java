package com.welvatec.cloveretl.component.jobflow;

import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;

/**
 * The "Tracking" record of a job: its result (graph_result) and duration (graph_duration), and for
 * each component ID its result (ID_result) and the records read from each input port n
 * (ID_inRecordsN) and written to each output port n (ID_outRecordsN). Each field's label is that
 * key; the field name is the key made a valid field name.
 */
public final class TrackingMetadataToolkit {

	private static final String METADATA_NAME = "Tracking";

	static final String GRAPH_RESULT = "graph_result";
	static final String GRAPH_DURATION = "graph_duration";

	private TrackingMetadataToolkit() {
	}

	/** The tracking record of the loaded graph, with fields for its components and their ports. */
	public static DataRecordMetadata createMetadata(TransformationGraph graph) {
		DataRecordMetadata metadata = new DataRecordMetadata(METADATA_NAME);
		addField(metadata, GRAPH_RESULT, DataFieldType.STRING);
		addField(metadata, GRAPH_DURATION, DataFieldType.LONG);
		for (Node node : graph.getNodes().values()) {
			addField(metadata, resultKey(node.getId()), DataFieldType.STRING);
			for (InputPort port : node.getInPorts()) {
				addField(metadata, inputRecordsKey(node.getId(), port.getInputPortNumber()), DataFieldType.LONG);
			}
			for (OutputPort port : node.getOutPorts()) {
				addField(metadata, outputRecordsKey(node.getId(), port.getOutputPortNumber()), DataFieldType.LONG);
			}
		}
		return metadata;
	}

	static String resultKey(String componentId) {
		return componentId + "_result";
	}

	static String inputRecordsKey(String componentId, int port) {
		return componentId + "_inRecords" + port;
	}

	static String outputRecordsKey(String componentId, int port) {
		return componentId + "_outRecords" + port;
	}

	private static void addField(DataRecordMetadata metadata, String key, DataFieldType type) {
		DataFieldMetadata field = new DataFieldMetadata(JobflowUtils.toFieldName(key), type, null);
		field.setLabel(key);
		metadata.addField(field);
	}
}
