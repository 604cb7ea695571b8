/*
 * Runs another graph through the authority proxy and moves data into and out of that run with
 * three CTL mappings. initMappings sets up the mappings: the input mapping writes RunConf,
 * JobParameters and inputDictionary records, and the output and error mappings read the input
 * record, RunStatus, outputDictionary and Tracking. processInput runs the input mapping and copies
 * its overridden parameters, dictionary entries and RunConf extra properties into runtimeContext.
 * processOutputMapping and processErrorMapping fill their mapping's inputs from a finished
 * RunStatus and send the result to the output or the error port.
 */
package com.welvatec.cloveretl.component;

import static org.jetel.util.CTLMapping.MissingRecordFieldMessage.newInputFieldMessage;
import static org.jetel.util.CTLMapping.MissingRecordFieldMessage.newOutputFieldMessage;

import com.welvatec.cloveretl.component.jobflow.JobflowUtils;
import com.welvatec.cloveretl.component.jobflow.TrackingMetadataToolkit;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.MapDataField;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.JobType;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.dictionary.DictionaryValuesContainer;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.graph.runtime.IAuthorityProxy;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.CTLMapping.MissingRecordFieldMessage;
import org.jetel.util.MiscUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.string.CloverString;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * This component allows user to run other ETL Graph from within the currently running graph.
 *
 */
public class ExecuteGraph extends ExecuteJob {

	public static final String COMPONENT_TYPE = "EXECUTE_GRAPH";

	public ExecuteGraph(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	protected IAuthorityProxy.RunStatus executeJobWithAuthorityProxy(String jobUrl, GraphRuntimeContext runtimeContext) {
		return authorityProxy.executeGraph(jobUrl, runtimeContext);
	}

	@Override
	protected void initMappings() throws ComponentNotReadyException {
		// All four stay null unless a default file URL is configured; in that case the mappings
		// are registered with null metadata.
		DataRecordMetadata paramsMetadata = null; // metadata wrapping Graph Parameters
		DataRecordMetadata inputDictionaryMetadata = null; // metadata wrapping Dictionary with direction "input"
		DataRecordMetadata outputDictionaryMetadata = null; // metadata wrapping Dictionary with direction "output"
		DataRecordMetadata trackingMetadata = null;  // metadata wrapping Tracking from graph RunStatus

		// in case the fileUrl is specified, we read it and prepare metadata wrapping graph's Dictionary and Parameters
		TransformationGraph graph = null;
		// Only a configured default URL causes the target graph to be loaded, resolved against
		// this graph's context URL, to derive parameter, dictionary and tracking metadata.
		if (!StringUtils.isEmpty(defaultFileUrl)) {
			graph = JobflowUtils.createTransformationGraph(getGraph().getRuntimeContext().getContextURL(), defaultFileUrl, defaultRuntimeContext);
			paramsMetadata = JobflowUtils.createMetadataFromGraphParameters(graph);
			inputDictionaryMetadata = JobflowUtils.createMetadataFromDictionary(graph, true);
			outputDictionaryMetadata = JobflowUtils.createMetadataFromDictionary(graph, false);
			trackingMetadata = TrackingMetadataToolkit.createMetadata(graph);
		}

		// populate Parameters and Dictionary records with values from master graph
		JobflowUtils.populateRecordFromGraphParameters(graph, inputMapping.addOutputMetadata("JobParameters", paramsMetadata));
		// When no target graph was loaded, a null dictionary is passed for populating this record.
		DataRecord inputDictionaryRecord = inputMapping.addOutputMetadata("inputDictionary", inputDictionaryMetadata);
		JobflowUtils.populateRecordFromDictionary(graph != null ? graph.getDictionary() : null, inputDictionaryRecord);

		// output and error mappings get the input record, RunStatus, output Dictionary and Tracking
		outputMapping.addInputMetadata("input", inputRecord != null ? inputRecord.getMetadata() : null); // we need to provide Metadata on inputPort
		errorMapping.addInputMetadata("input", inputRecord != null ? inputRecord.getMetadata() : null); // even for errorMapping
		// The error mapping is given the same RunStatus record object as the output mapping, so
		// both mappings see the values written into it.
		DataRecord runStatusRecord = outputMapping.addInputMetadata("RunStatus", createCustomRunStatusMetadata());
        errorMapping.addInputRecord("RunStatus", runStatusRecord);

		outputMapping.addInputMetadata("outputDictionary", outputDictionaryMetadata);
		errorMapping.addInputMetadata("outputDictionary", outputDictionaryMetadata);

		outputMapping.addInputMetadata("Tracking", trackingMetadata);
		errorMapping.addInputMetadata("Tracking", trackingMetadata);

		// define output record
		if (hasOutputPort) {
			outputMapping.addOutputMetadata("output", outputPort.getMetadata());
		}
		if (hasErrorPort) {
			// The "output" record is registered with null metadata before the "error" record, so
			// the error mapping defines both names.
			errorMapping.addOutputMetadata("output", null); // Metadata on input port
			errorMapping.addOutputMetadata("error", errorPort.getMetadata());
		}

		// Defaults are set before init, so RunConf fields that the input mapping does not assign
		// keep the component-level settings.
		setDefaultOutputValues();

		// The messages name the record in which a field referenced by the mapping could not be
		// found.
		inputMapping.init(XML_INPUT_MAPPING_ATTRIBUTE,
			new MissingRecordFieldMessage[] { 
				newOutputFieldMessage("RunConf", "No such run configuration element: {0}"),
				newOutputFieldMessage("inputDictionary", "No such dictionary entry: {0}"),
				newOutputFieldMessage("JobParameters", "No such graph parameter: {0}")
			});
		
		// Output and error mappings share one message array because they expose the same input
		// record names.
		MissingRecordFieldMessage[] commonMappingMessages = new MissingRecordFieldMessage[] { 
				newInputFieldMessage("RunStatus", "No such run status element: {0}"),
				newInputFieldMessage("outputDictionary", "No such dictionary entry: {0}"),
				newInputFieldMessage("JobParameters", "No such graph parameter: {0}"),
				newInputFieldMessage("Tracking", "No such graph tracking element: {0}"),
			};
		
		outputMapping.init(XML_OUTPUT_MAPPING_ATTRIBUTE, commonMappingMessages);
		errorMapping.init(XML_ERROR_MAPPING_ATTRIBUTE, commonMappingMessages);
	}
	
	/**
	 * Copies the component's default job URL, execution type, timeout, execution group, cluster
	 * node, daemon flag and skip-check flag into the RunConf record.
	 */
	protected void setDefaultOutputValues() {
		inputMapping.setDefaultOutputValue("RunConf", "jobURL", defaultFileUrl);
		inputMapping.setDefaultOutputValue("RunConf", "executionType", defaultExecutionType.getId());
		inputMapping.setDefaultOutputValue("RunConf", "timeout", defaultTimeout);
		inputMapping.setDefaultOutputValue("RunConf", "executionGroup", defaultExecutionGroup);
		inputMapping.setDefaultOutputValue("RunConf", "clusterNodeId", defaultClusterNodeId);
		inputMapping.setDefaultOutputValue("RunConf", "daemon", defaultDaemon);
		inputMapping.setDefaultOutputValue("RunConf", "skipCheckConfig", defaultSkipCheckConfig);
	}

	/**
	 * Only JobParameters fields the mapping actually overrides become additional properties, keyed
	 * by label or name; null values become "". For example, an overridden field labelled BATCH
	 * with value 5 adds the property BATCH="5". Afterwards, entries of the RunConf map are added,
	 * skipping those with a null key or value.
	 */
	private void populateRuntimeProperties() {
		DataRecord parametersRecord = inputMapping.getOutputRecord("JobParameters");
		if (parametersRecord != null) {
			for (Iterator<DataField> iterator = parametersRecord.iterator(); iterator.hasNext();) {
				DataField field = iterator.next();
				if (inputMapping.isOutputOverridden(parametersRecord, field)) {
					runtimeContext.addAdditionalProperty(field.getMetadata().getLabelOrName(), StringUtils.toString(field.getValue(), ""));
				}
			}
		}
		
		DataRecord runConfRecord = inputMapping.getOutputRecord("RunConf");
		if (runConfRecord != null) {
			// field 7 of the RunConf record holds the additional properties map
			Map<String,CloverString> additionalProperties = ((MapDataField) runConfRecord.getField(7)).getValue(CloverString.class);
			if (additionalProperties != null) {
				for (Map.Entry<String,CloverString> property: additionalProperties.entrySet()) {
					String key = property.getKey();
					CloverString value = property.getValue();
					if (key != null && value != null) {
						runtimeContext.addAdditionalProperty(key, CloverString.stringValue(value));
					}
				}
			}
		}
	}
	
	/**
	 * Copies each dictionary field overridden by the input mapping into runtimeContext under its
	 * label or name. A copy made with getValueDuplicate is stored; null values are stored as null,
	 * and non-Serializable values are logged and skipped.
	 */
	private void populateDictionaryValues() {
		DataRecord dictionaryInputRecord = inputMapping.getOutputRecord("inputDictionary");
		if (dictionaryInputRecord != null) {
			DictionaryValuesContainer container= runtimeContext.getDictionaryContent();
			for (Iterator<DataField> iterator = dictionaryInputRecord.iterator(); iterator.hasNext();) {
				DataField field = iterator.next();
				if (inputMapping.isOutputOverridden(dictionaryInputRecord, field)) {
					Object value = field.getValueDuplicate();
					if (value != null && !(value instanceof Serializable)) {
						getLog().warn("Non-Serializable field value: fieldName:" + field.getMetadata().getName() + " value:"  + value);
						continue;
					}
					container.setValue(field.getMetadata().getLabelOrName(), (Serializable)value);
				}
			}
		}
	}
	
	@Override
	protected void processInput() {
		// The mapping runs first, so the records read by the populate methods below already hold
		// its results.
		inputMapping.execute();
		populateRuntimeContext();
		populateRuntimeProperties();
		populateDictionaryValues();
	}

	@Override
	protected void processOutputMapping(IAuthorityProxy.RunStatus runStatus, DataRecord inputDataRecord) throws InterruptedException {
		// The dictionary and tracking inputs are filled from the run status before the mapping
		// executes, because the mapping reads them.
		JobflowUtils.populateDictionaryRecordFromRunStatus(outputMapping.getInputRecord("outputDictionary"), runStatus);
		JobflowUtils.populateTrackingRecordFromRunStatus(outputMapping.getInputRecord("Tracking"), runStatus);

		DataRecord input = outputMapping.getInputRecord("input");
		// The incoming record is copied only when the mapping registered an "input" record.
		if (input != null) {
			input.copyFrom(inputDataRecord);
		}

		outputMapping.execute();
		// Only the mapping's "output" record is sent to the output port.
		MiscUtils.sendRecordToPort(outputPort, outputMapping.getOutputRecord("output"));
	}

	@Override
	protected void processErrorMapping(IAuthorityProxy.RunStatus runStatus, DataRecord inputDataRecord) throws InterruptedException {
		// Same sequence as processOutputMapping, but the error mapping's "error" record goes to
		// the error port.
		JobflowUtils.populateDictionaryRecordFromRunStatus(errorMapping.getInputRecord("outputDictionary"), runStatus);
		JobflowUtils.populateTrackingRecordFromRunStatus(errorMapping.getInputRecord("Tracking"), runStatus);

		DataRecord input = errorMapping.getInputRecord("input");
		if (input != null) {
			input.copyFrom(inputDataRecord);
		}
		
		errorMapping.execute();
		MiscUtils.sendRecordToPort(errorPort, errorMapping.getOutputRecord("error"));
	}

	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		ExecuteGraph runner = null;
		ComponentXMLAttributes xmlAttributes = null;
		xmlAttributes = new ComponentXMLAttributes(nodeXML,graph);
		
		runner = new ExecuteGraph(xmlAttributes.getString(XML_ID_ATTRIBUTE), graph);
		// All configuration attributes are read by loadAttributesFromXML.
		runner.loadAttributesFromXML(xmlAttributes);
		return runner;
	}

	@Override
	public JobType getExecutionJobType() {
		return JobType.ETL_GRAPH;
	}

}
