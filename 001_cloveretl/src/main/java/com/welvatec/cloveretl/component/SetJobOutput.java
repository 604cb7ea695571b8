/*
 * Writes values into the transformation graph's dictionary through a CTL mapping. initMapping
 * builds the mapping, with the optional input port's metadata as its input and metadata built from
 * the dictionary by JobflowUtils as its output. preExecute and postExecute pass through to the
 * mapping. execute runs the mapping once per input record, or once when no edge is connected. Each
 * run loads the current dictionary values into the output record, applies the mapping, then writes
 * that record back to the dictionary.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.jobflow.JobflowUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.data.DataRecord;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ReaderWriterComponentTokenTracker;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.CTLMapping;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

public class SetJobOutput extends Node {

	private static final Log log = LogFactory.getLog(SetJobOutput.class);

	private final static String TYPE_NAME = "SET_JOB_OUTPUT";
	
	public final static String XML_MAPPING_ATTRIBUTE = "mapping";

	private final static int INPUT_PORT_INDEX = 0;
	
	private final static String INPUT_METADATA_NAME = "input";
	private final static String DICTIONARY_METADATA_NAME = "dictionary";

	private String mapping;
	/**
	 * Rebuilt on every initMapping call, which both init and checkConfig make.
	 */
	private CTLMapping ctlMapping;
	

	private InputPort inputPort;
	/**
	 * Decides in execute whether to loop over input records or run the mapping a single time.
	 */
	private boolean hasInput;
	private DataRecord inputRecord;
	/**
	 * Stays null when createMetadataFromDictionary returns null, since no output metadata is then
	 * registered.
	 */
	private DataRecord dictionaryRecord;
	
	public SetJobOutput(String id, TransformationGraph graph) {
		super(id, graph);
	}
	
	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		
		initMapping();
	}

	/**
	 * Input and output metadata must be registered before ctlMapping.init, because init compiles
	 * the transformation against them.
	 */
	private void initMapping() throws ComponentNotReadyException {
		inputPort = getInputPortDirect(INPUT_PORT_INDEX);
		hasInput = inputPort != null; 

		ctlMapping = new CTLMapping("Dictionary mapping", this);
		ctlMapping.setTransformation(mapping);
		
		if (hasInput) {
			inputRecord = ctlMapping.addInputMetadata(INPUT_METADATA_NAME, inputPort.getMetadata());
		}
		
		DataRecordMetadata metadata = JobflowUtils.createMetadataFromDictionary(getGraph(), false);
		if (metadata != null) {
			dictionaryRecord = ctlMapping.addOutputMetadata(DICTIONARY_METADATA_NAME, metadata);
		}
		ctlMapping.init(XML_MAPPING_ATTRIBUTE);
	}
	
	@Override
	public void preExecute() throws ComponentNotReadyException {
		super.preExecute();
		ctlMapping.preExecute();
	}

	@Override
	public Result execute() throws Exception {
		if (hasInput) {
			// Stops at end of input, when readRecord returns null, or once runIt is cleared by an
			// abort; the yield lets other component threads proceed between records.
			while (inputPort.readRecord(inputRecord) != null && runIt) {
				runMapping();
				SynchronizeUtils.cloverYield();
			}
		} else {
			// Without an input edge the mapping runs exactly once, so it can only use values not
			// taken from records.
			runMapping();
		}
		
		broadcastEOF();
		
		// A loop ended by an abort reports ABORTED, even though EOF was already broadcast.
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
	public void postExecute() throws ComponentNotReadyException {
		super.postExecute();
		ctlMapping.postExecute();
	}

	private void runMapping() throws InterruptedException {
		// Prefills the output record from the dictionary, so fields the mapping leaves unassigned
		// are written back with their existing values.
		JobflowUtils.populateRecordFromDictionary(getGraph().getDictionary(), ctlMapping.getDefaultOutputRecord(DICTIONARY_METADATA_NAME));
		ctlMapping.execute();
		storeDictionary();
	}

	private void storeDictionary() {
		JobflowUtils.populateDictionaryFromRecord(getGraph().getDictionary(), dictionaryRecord);
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		
		// Accepts zero or one input port and no output ports; on a port error it returns early,
		// without trying the mapping.
		if (!checkInputPorts(status, 0, 1) || !checkOutputPorts(status, 0, 0)) {
			return status;
		}
		
        try {
            // Builds the mapping here too, so CTL compile errors show up as configuration errors
            // before the graph runs.
            initMapping();
        } catch(Exception e){
            status.add("Component cannot be initialized.", e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL);
        }
        
        if (hasInput) {
			// The edge is only a warning, since a missing mapping leaves the dictionary values as
			// they were.
			if (StringUtils.isEmpty(mapping)) {
				status.add("Mapping is not defined, but there is an edge connected", ConfigurationStatus.Severity.WARNING, this, ConfigurationStatus.Priority.LOW, XML_MAPPING_ATTRIBUTE);
			}
		}
		
		return status;
	}
	
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		SetJobOutput setJobOutput;
		
		// The type is compared ignoring case.
		if (!xattribs.getString(XML_TYPE_ATTRIBUTE).equalsIgnoreCase(TYPE_NAME)) {
			throw new XMLConfigurationException("The " + StringUtils.quote(XML_TYPE_ATTRIBUTE) + " attribute contains a value incompatible with this component!");
		}

		setJobOutput = new SetJobOutput(xattribs.getString(XML_ID_ATTRIBUTE), graph);
		
		// Defaults to null when the attribute is absent; special-character resolution is off, so
		// the CTL text reaches the compiler unchanged.
		setJobOutput.setMapping(xattribs.getStringEx(XML_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
		
		return setJobOutput;
	}
	

	public String getMapping() {
		return mapping;
	}

	public void setMapping(String mapping) {
		this.mapping = mapping;
	}

	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		return new ReaderWriterComponentTokenTracker(this);
	}
	
}
