package com.welvatec.cloveretl.component.jobflow;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.TransformationGraphXMLReaderWriter;
import org.jetel.graph.dictionary.Dictionary;
import org.jetel.graph.dictionary.DictionaryEntry;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy.RunStatus;
import org.jetel.graph.runtime.jmx.GraphTracking;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.ExceptionUtils;
import org.jetel.util.file.FileUtils;

/**
 * Helpers shared by the job-flow components. The graph dictionary is exposed to mappings as a
 * record with one field per entry; the field's label holds the entry name, so the name can be
 * made a valid field name without losing the link to the entry. Graph parameters, output
 * dictionary values and tracking of a job run are exposed the same way.
 */
public final class JobflowUtils {

	private static final String DICTIONARY_METADATA_NAME = "Dictionary";
	private static final String PARAMETERS_METADATA_NAME = "JobParameters";
	private static final String RUN_STATUS_METADATA_NAME = "RunStatus";

	private JobflowUtils() {
	}

	/**
	 * One field per dictionary entry marked as input (or as output when input is false), typed as
	 * the entry. Returns null when the graph has no such entry.
	 */
	public static DataRecordMetadata createMetadataFromDictionary(TransformationGraph graph, boolean input) {
		Dictionary dictionary = graph.getDictionary();
		DataRecordMetadata metadata = new DataRecordMetadata(DICTIONARY_METADATA_NAME);
		for (String name : dictionary.getKeys()) {
			DictionaryEntry entry = dictionary.getEntry(name);
			if (input ? entry.isInput() : entry.isOutput()) {
				DataFieldMetadata field = new DataFieldMetadata(toFieldName(name), DataFieldType.fromName(entry.getType()), null);
				field.setLabel(name);
				metadata.addField(field);
			}
		}
		return metadata.getNumFields() > 0 ? metadata : null;
	}

	/**
	 * Copies the value of each entry into the field labelled with its name. Fields without an
	 * entry keep their values. Does nothing when the dictionary or the record is null.
	 */
	public static void populateRecordFromDictionary(Dictionary dictionary, DataRecord record) {
		if (dictionary == null || record == null) {
			return;
		}
		for (DataField field : record) {
			String name = field.getMetadata().getLabelOrName();
			if (dictionary.getEntry(name) != null) {
				field.setValue(dictionary.getValue(name));
			}
		}
	}

	/**
	 * Stores each field value in the entry named by the field's label. Fields without an entry are
	 * skipped. Does nothing when the dictionary or the record is null.
	 */
	public static void populateDictionaryFromRecord(Dictionary dictionary, DataRecord record) {
		if (dictionary == null || record == null) {
			return;
		}
		for (DataField field : record) {
			DictionaryEntry entry = dictionary.getEntry(field.getMetadata().getLabelOrName());
			if (entry != null) {
				entry.setValue(field.getValueDuplicate());
			}
		}
	}

	/**
	 * Loads the job at jobUrl (relative to contextURL) without running it, with the properties of
	 * runtimeContext as its parameters; the job's own folder is its context URL.
	 */
	public static TransformationGraph createTransformationGraph(URL contextURL, String jobUrl, GraphRuntimeContext runtimeContext) throws ComponentNotReadyException {
		try {
			URL url = FileUtils.getFileURL(contextURL, jobUrl);
			GraphRuntimeContext context = runtimeContext.createCopy();
			context.setContextURL(url);
			return TransformationGraphXMLReaderWriter.loadGraph(url, context);
		} catch (Exception e) {
			throw new ComponentNotReadyException("Job " + jobUrl + " cannot be loaded: " + ExceptionUtils.getMessage(e), e);
		}
	}

	/** One string field per graph parameter, by name; the label is the parameter name. Null when there is none. */
	public static DataRecordMetadata createMetadataFromGraphParameters(TransformationGraph graph) {
		DataRecordMetadata metadata = new DataRecordMetadata(PARAMETERS_METADATA_NAME);
		for (String name : new TreeSet<String>(graph.getGraphProperties().stringPropertyNames())) {
			DataFieldMetadata field = new DataFieldMetadata(toFieldName(name), DataFieldType.STRING, null);
			field.setLabel(name);
			metadata.addField(field);
		}
		return metadata.getNumFields() > 0 ? metadata : null;
	}

	/** Sets each field to the value of the parameter its label names. Does nothing when the graph or the record is null. */
	public static void populateRecordFromGraphParameters(TransformationGraph graph, DataRecord record) {
		if (graph == null || record == null) {
			return;
		}
		for (DataField field : record) {
			field.setValue(graph.getGraphProperties().getProperty(field.getMetadata().getLabelOrName()));
		}
	}

	/** The record of a job run's status; its string field status holds the result name, e.g. FINISHED_OK. */
	public static DataRecordMetadata createRunStatusMetadata() {
		DataRecordMetadata metadata = new DataRecordMetadata(RUN_STATUS_METADATA_NAME);
		metadata.addField(new DataFieldMetadata("runId", DataFieldType.LONG, null));
		metadata.addField(new DataFieldMetadata("jobUrl", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("executionGroup", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("status", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("startTime", DataFieldType.DATE, null));
		metadata.addField(new DataFieldMetadata("endTime", DataFieldType.DATE, null));
		metadata.addField(new DataFieldMetadata("duration", DataFieldType.LONG, null));
		metadata.addField(new DataFieldMetadata("errMessage", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("errComponent", DataFieldType.STRING, null));
		metadata.addField(new DataFieldMetadata("errException", DataFieldType.STRING, null));
		return metadata;
	}

	/** Fills a record of createRunStatusMetadata; errException gets the stack trace of the failure. */
	public static void populateRecordFromRunStatus(DataRecord record, RunStatus status) {
		record.getField("runId").setValue(status.runId);
		record.getField("jobUrl").setValue(status.jobUrl);
		record.getField("executionGroup").setValue(status.executionGroup);
		record.getField("status").setValue(status.status != null ? status.status.name() : null);
		record.getField("startTime").setValue(status.startTime);
		record.getField("endTime").setValue(status.endTime);
		record.getField("duration").setValue(status.duration);
		record.getField("errMessage").setValue(status.errMessage);
		record.getField("errComponent").setValue(status.errComponent);
		record.getField("errException").setValue(status.getException() != null ? ExceptionUtils.stackTraceToString(status.getException()) : null);
	}

	/**
	 * Sets each field to the output dictionary value of the run its label names, or null when the run
	 * gave none. Does nothing when the record is null.
	 */
	public static void populateDictionaryRecordFromRunStatus(DataRecord record, RunStatus status) {
		if (record == null) {
			return;
		}
		for (DataField field : record) {
			field.setValue(status.dictionaryOut.getValues().get(field.getMetadata().getLabelOrName()));
		}
	}

	/**
	 * Fills a record of TrackingMetadataToolkit.createMetadata from the run: its result and duration,
	 * and each component's result and record counts; what the run does not tell is null. Does nothing
	 * when the record is null.
	 */
	public static void populateTrackingRecordFromRunStatus(DataRecord record, RunStatus status) {
		if (record == null) {
			return;
		}
		Map<String, Object> values = new HashMap<String, Object>();
		values.put(TrackingMetadataToolkit.GRAPH_RESULT, status.status != null ? status.status.name() : null);
		values.put(TrackingMetadataToolkit.GRAPH_DURATION, status.duration);
		if (status.tracking != null) {
			for (Map.Entry<String, GraphTracking.NodeTracking> node : status.tracking.nodes.entrySet()) {
				String id = node.getKey();
				values.put(TrackingMetadataToolkit.resultKey(id), node.getValue().result.name());
				for (Map.Entry<Integer, Long> port : node.getValue().inputRecords.entrySet()) {
					values.put(TrackingMetadataToolkit.inputRecordsKey(id, port.getKey()), port.getValue());
				}
				for (Map.Entry<Integer, Long> port : node.getValue().outputRecords.entrySet()) {
					values.put(TrackingMetadataToolkit.outputRecordsKey(id, port.getKey()), port.getValue());
				}
			}
		}
		for (DataField field : record) {
			field.setValue(values.get(field.getMetadata().getLabelOrName()));
		}
	}

	/** Letters, digits and underscores only, not starting with a digit. */
	static String toFieldName(String name) {
		String fieldName = name.replaceAll("[^A-Za-z0-9_]", "_");
		return fieldName.isEmpty() || Character.isDigit(fieldName.charAt(0)) ? "_" + fieldName : fieldName;
	}
}
