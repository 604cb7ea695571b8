/*
 * Base class for terminal components with zero or one input port and no output ports; each
 * subclass supplies its behavior through processToken. init builds a CTLMapping with an optional
 * input record, a subclass-defined output record and a record mirroring the graph dictionary.
 * execute runs the mapping once per input record, or once if no input port is connected. Each run
 * loads the dictionary into the dictionary record, executes the mapping, writes the record back to
 * the dictionary, then calls processToken. Subclasses must provide output metadata and default
 * values, and initMapping requests both before mapping.init.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.jobflow.JobflowUtils;

import org.jetel.data.DataRecord;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.graph.runtime.tracker.ReaderWriterComponentTokenTracker;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.CTLMapping;
import org.jetel.util.SynchronizeUtils;

public abstract class Terminate extends Node {
	
    public static final String XML_MAPPING_ATTRIBUTE = "mapping";
    
    private static final int DEFAULT_INPUT_PORT_INDEX = 0;
    
    private static final String INPUT_RECORD_ID = "input";
    private static final String DICTIONARY_RECORD_ID = "dictionary";
    protected static final String OUTPUT_RECORD_ID = "outputRecord";
    
    private boolean hasInputPort;
    private InputPort inputPort;
    protected DataRecord inputRecord;
    private String transformation;
    protected CTLMapping mapping;
    private DataRecord dictionaryRecord;

	public Terminate(String id, TransformationGraph graph) {
		super(id, graph);
	}
	
	@Override
    public abstract String getType();
	
    @Override
    public void init() throws ComponentNotReadyException {
        super.init();

        initMapping();
    }
    
    private void initMapping() throws ComponentNotReadyException {
    	inputPort = getInputPortDirect(DEFAULT_INPUT_PORT_INDEX);
    	// A null port 0 selects the run-once mode in execute.
    	hasInputPort = inputPort != null;
        mapping = new CTLMapping("Mapping", this);
        mapping.setTransformation(transformation);
        if (hasInputPort) {
            // The mapping reads this record, so execute reads port data straight into it without
            // copying.
            inputRecord = mapping.addInputMetadata(INPUT_RECORD_ID, inputPort.getMetadata());
        }
        mapping.addOutputMetadata(OUTPUT_RECORD_ID, createOutputMetadata());
        // The dictionary is exposed as an output record so the mapping can assign dictionary
        // entries; the same record is written back after each run.
        dictionaryRecord = mapping.addOutputMetadata(DICTIONARY_RECORD_ID, JobflowUtils.createMetadataFromDictionary(getGraph(), false));

        // Defaults are set after all records are registered and before mapping.init.
        setMappingDefaultValues();
        mapping.init(XML_MAPPING_ATTRIBUTE);
    }
    
    protected abstract void setMappingDefaultValues();
	
	@Override
	public Result execute() throws Exception {
        if (hasInputPort) {
            // Stops at end of input or when runIt turns false, which makes the result ABORTED.
            while (inputPort.readRecord(inputRecord) != null && runIt) {
                runMapping();
                
                SynchronizeUtils.cloverYield();
            }
        } else {
            runMapping();
        }
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}
	
	private void runMapping() throws Exception {
        // Reloaded before every run, so the mapping sees dictionary values written by earlier
        // runs.
        JobflowUtils.populateRecordFromDictionary(getGraph().getDictionary(), mapping.getDefaultOutputRecord(DICTIONARY_RECORD_ID));
        mapping.execute();
        JobflowUtils.populateDictionaryFromRecord(getGraph().getDictionary(), dictionaryRecord);
        // Runs after the dictionary write-back, so subclasses see the mapping's output for this
        // token.
        processToken();
	}
	
	protected abstract void processToken() throws Exception;

    protected abstract DataRecordMetadata createOutputMetadata();
    
    @Override
    public ConfigurationStatus checkConfig(ConfigurationStatus status) {
        super.checkConfig(status);

        // Allows zero or one input port and no output ports; on a port problem it returns without
        // trying the mapping.
        if (!checkInputPorts(status, 0, DEFAULT_INPUT_PORT_INDEX + 1)
                || !checkOutputPorts(status, 0, 0)) {
            return status;
        }

        try {
            // Building the mapping here turns script errors into a configuration error; the fields
            // it sets are rebuilt again by init.
            initMapping();
        } catch (Exception e) {
            status.add("Component cannot be initialized.", e, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL);
        }
        
        return status;
    }

	public String getMapping() {
		return transformation;
	}

	public void setMapping(String transformation) {
		this.transformation = transformation;
	}
	
	 @Override
     protected ComponentTokenTracker createComponentTokenTracker() {
         return new ReaderWriterComponentTokenTracker(this);
     }
}
