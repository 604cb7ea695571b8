/*
 * Turns the graph dictionary into at most one output record. init builds a CTLMapping whose only
 * input record, named "dictionary", gets metadata derived from the graph dictionary, and whose
 * output record exists only when output port 0 is connected. execute fills the dictionary record
 * from the current dictionary values, runs the mapping once, sends the single result record if
 * there is an edge, then signals end of data. The component accepts no input ports, and
 * checkConfig rebuilds the mapping to report problems before a run.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.jobflow.JobflowUtils;

import org.jetel.data.DataRecord;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ReaderWriterComponentTokenTracker;
import org.jetel.util.CTLMapping;
import org.jetel.util.MiscUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

/**
 * Transforms a record populated from the dictionary to an output port record.
 * It has no inputs and it uses at most one output. There is only one input
 * record. We can map from one input record (dictionary) to an output record.
 * 
 */
public class GetJobInput extends Node {

	private static final String COMPONENT_NAME = "GET_JOB_INPUT";

	public final static String XML_MAPPING_ATTRIBUTE = "mapping";

	private static final int OUTPUT_PORT_INDEX = 0;

	private static final String OUTPUT_RECORD_NAME = "output";
	private static final String DICTIONARY_RECORD_NAME = "dictionary";

	/**
	 * CTL source of the dictionary-to-output transformation. It is null when the XML has no
	 * mapping attribute.
	 */
	private String mapping;
	private CTLMapping transformationMapping;

	private OutputPort outputPort;

	/**
	 * Set in initMapping from whether output port 0 resolved to a non-null port. Every later step
	 * that touches outputRecord or outputPort is guarded by it, because outputRecord is never
	 * created without an edge.
	 */
	private boolean hasOutput;

	private DataRecord outputRecord;
	private DataRecord dictionaryRecord;

	public GetJobInput(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return COMPONENT_NAME;
	}
	
	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		initMapping();
	}

	/**
	 * Also called from checkConfig, so it reassigns every field each time instead of assuming a
	 * fresh object.
	 */
	private void initMapping() throws ComponentNotReadyException {
		outputPort = getOutputPortDirect(OUTPUT_PORT_INDEX);
		hasOutput = outputPort != null;
		
		transformationMapping = new CTLMapping("Dictionary mapping", this);
		transformationMapping.setTransformation(mapping);
		// The returned record object is the one runMapping later fills from the dictionary.
		// Keeping the reference lets the same instance feed every mapping run.
		dictionaryRecord = transformationMapping.addInputMetadata(DICTIONARY_RECORD_NAME,
				JobflowUtils.createMetadataFromDictionary(getGraph(), true));
		
		if (hasOutput) {
			outputRecord = transformationMapping.addOutputMetadata(OUTPUT_RECORD_NAME,
						outputPort.getMetadata());
		}
		// An empty array is passed for missing-field messages, so no custom wording is supplied
		// for unknown record fields.
		transformationMapping.init(XML_MAPPING_ATTRIBUTE, new CTLMapping.MissingRecordFieldMessage[] {});
	}

	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		transformationMapping.preExecute();
	}

	@Override
	public Result execute() throws Exception {
		// Runs exactly once per execution, since there is only one dictionary record. EOF is
		// broadcast afterwards even when no output edge exists.
		runMapping();
		broadcastEOF();
		// runIt is false when the run was aborted, which maps to ABORTED instead of FINISHED_OK.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		transformationMapping.postExecute();
	}

	private void runMapping() throws InterruptedException {
		// The dictionary is read at execute time, not in init, so the record reflects values
		// present when this component runs.
		JobflowUtils.populateRecordFromDictionary(getGraph().getDictionary(), dictionaryRecord);
		transformationMapping.execute();

		if (hasOutput)
			MiscUtils.sendRecordToPort(outputPort, outputRecord);
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		// Allows no input ports and zero or one output port. If either check fails, the status
		// already holds the error and the mapping is not attempted.
		if (!checkInputPorts(status, 0, 0) || !checkOutputPorts(status, 0, 1))
			return status;
		
		try {
			// Any failure building the mapping, such as invalid CTL, is recorded as an ERROR in
			// the status rather than thrown.
			initMapping();
		} catch (Exception e) {
			status.add("Component cannot be initialized.", e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL);
		}

		// With an edge but no mapping, the output record is still sent, so this is only a
		// low-priority warning.
		if (hasOutput && StringUtils.isEmpty(mapping))
			status.add("Mapping is not defined, but there is an edge connected", ConfigurationStatus.Severity.WARNING, this, ConfigurationStatus.Priority.LOW, XML_MAPPING_ATTRIBUTE);
		
		return status;
	}
	
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes componentXMLAttributes = new ComponentXMLAttributes(xmlElement, graph);
		String type = componentXMLAttributes.getString(XML_TYPE_ATTRIBUTE);
		// The type attribute is compared case-insensitively with "GET_JOB_INPUT". A mismatch stops
		// construction with XMLConfigurationException.
		if (!type.equalsIgnoreCase(COMPONENT_NAME))
			throw new XMLConfigurationException("The " + StringUtils.quote(XML_TYPE_ATTRIBUTE) +" attribute contains a value incompatible with this component!");
			
		GetJobInput node = new GetJobInput(componentXMLAttributes.getStringEx(XML_ID_ATTRIBUTE, RefResFlag.SPEC_CHARACTERS_OFF), graph);
		node.setMapping(componentXMLAttributes.getStringEx(XML_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
		return node;
	}
	
	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}
	
	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		// Uses a reader/writer tracker, matching a component that only produces records.
		return new ReaderWriterComponentTokenTracker(this);
	}

}
