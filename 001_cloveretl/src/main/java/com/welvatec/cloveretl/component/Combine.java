/*
 * Feeds one record from each input port into a single call of a user-supplied transform and routes
 * the results to the output ports. fromXML stores the transform settings, checkConfig validates
 * them through a factory, and init builds the transform from an identically configured factory.
 * preExecute, execute and postExecute then drive the transform in that order. Execution reads the
 * inputs in lockstep, one record per port per round, until every input is exhausted.
 */
package com.welvatec.cloveretl.component;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.component.RecordTransform;
import org.jetel.component.RecordTransformDescriptor;
import org.jetel.component.TransformFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.JetelRuntimeException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.InputPort;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.graph.runtime.tracker.ComponentTokenTracker;
import org.jetel.graph.runtime.tracker.DenormalizerComponentTokenTracker;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

public class Combine extends Node {
	public static final String COMPONENT_TYPE = "COMBINE";

	// XML attributes
	private static final String TRANSFORM_CLASS_KEY = "transformClass";
	private static final String TRANSFORM_KEY = "transform";
	private static final String TRANSFORM_URL_KEY = "transformURL";
	private static final String CHARSET_KEY = "charset";
    private static final String INCOMPLETE_TUPLES_KEY = "incompleteTuples";
    
    //other variables
    static Log LOG = LogFactory.getLog(Combine.class);
    private String transformSource = null;
	private String transformClassName = null;
	private String transformUrl = null;
	private String charsetName = null;
	/**
	 * Decides whether rounds in which some, but not all, inputs have ended still reach the
	 * transform; when false, such a round aborts execution with an exception.
	 */
	private boolean allowIncompleteTuples = false;
    
    private InputPort[] inputPorts;
	private OutputPort[] outputPorts;
	/**
	 * Holds the component attributes other than id, transform and transformClass, which are handed
	 * to the transform's init.
	 */
	private Properties transformProperties;
    private RecordTransform recordTransform = null;

	public Combine(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}
	
	@Override
	protected ComponentTokenTracker createComponentTokenTracker() {
		return new DenormalizerComponentTokenTracker(this, 0);
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		checkInputPorts(status, 1, Integer.MAX_VALUE);
        checkOutputPorts(status, 1, Integer.MAX_VALUE);
        // The transform is only created in init, so this builds a factory just to validate the
        // source, class, URL and charset against the port metadata.
        if (recordTransform == null){
        	TransformFactory<RecordTransform> transformFactory = buildTransformFactory();
        	transformFactory.checkConfig(status);
        }
        return status;
	}
	
	@Override
    public void init() throws ComponentNotReadyException {
        super.init();
       
        // init array of output ports
        outputPorts = getOutPorts().toArray(new OutputPort[0]);
        
        // init array of input ports
        inputPorts = getInPorts().toArray(new InputPort[0]);
        
        // initialize transform instance
        if (recordTransform == null){
        	TransformFactory<RecordTransform> transformFactory = buildTransformFactory();
            recordTransform = transformFactory.createTransform();
        }
		// A false return from the transform's own init becomes ComponentNotReadyException, which
		// stops the component before execution.
		if (!recordTransform.init(transformProperties, getInMetadataArray(), getOutMetadataArray())) {
			throw new ComponentNotReadyException("Error when initializing tranformation function.");
		}
	}
    
	/**
	 * Collects the XML-configured transform source, class name, URL and charset, plus the port
	 * metadata, into one factory; checkConfig and init both use it.
	 */
	private TransformFactory<RecordTransform> buildTransformFactory() {
		TransformFactory<RecordTransform> transformFactory = TransformFactory.createTransformFactory(RecordTransformDescriptor.newInstance());
        transformFactory.setTransform(transformSource);
        transformFactory.setTransformClass(transformClassName);
        transformFactory.setTransformUrl(transformUrl);
        transformFactory.setCharset(charsetName);
        transformFactory.setComponent(this);
        transformFactory.setInMetadata(getInMetadata());
        transformFactory.setOutMetadata(getOutMetadata());
		return transformFactory;
	}
	
    @Override
    public void preExecute() throws ComponentNotReadyException {
        super.preExecute();
        // Requires init to have run first, because recordTransform is assigned there.
        recordTransform.preExecute();
    } 
	
	protected Result execute() throws Exception {
		//Get port counts
		int numInputs = inputPorts.length;
		int numOutputs = outputPorts.length;

		//Fill the arrays of Data record
		DataRecord[] inputs = new DataRecord[numInputs];
		for (int i = 0; i < numInputs; i++) {
			// One record per port is allocated once and reused every round, and the output records
			// are reset at the start of each round.
			inputs[i] = DataRecordFactory.newRecord(inputPorts[i].getMetadata());
			inputs[i].init();
		}

		DataRecord[] outputs = new DataRecord[numOutputs];
		for (int i = 0; i < numOutputs; i++) {
			outputs[i] = DataRecordFactory.newRecord(outputPorts[i].getMetadata());
			outputs[i].init();
		}

		// transformation loop 
		int stopedPorts = 0;
		// Marks the ports that have returned end of data; stopedPorts counts them, and the loop
		// ends once all inputs are finished.
		boolean[] stopedPortsMask = new boolean[numInputs];
		main: while (runIt && stopedPorts < numInputs) {
			// reset all output data records 
			for (int i = 0; i < numOutputs; i++)
				outputs[i].reset();
			
			for(int i = 0; i < numInputs; i++) {
				//read data record from all ports  
				if (!stopedPortsMask[i]) {
					// A null read means the port has no more records; its record is reset so that
					// a stale value is not passed on when incomplete tuples are allowed.
					if (inputPorts[i].readRecord(inputs[i]) == null) {
						inputs[i].reset();
						// if input port not active
						stopedPortsMask[i] = true;
						stopedPorts++;
					}
				}
			}
			// are there any non-finished source data flows from parents ?
			if (stopedPorts < numInputs) {
				// Example with three inputs where input 1 ends first: stopedPorts is 1, which is
				// below 3. Without incompleteTuples the run throws; with it, the transform gets a
				// reset record at index 1 and fresh records from the other two ports.
				if (stopedPorts > 0 && !this.allowIncompleteTuples) {
						throw new JetelRuntimeException("An incomplete tuple was received");
				}
				int failedPortNumber=-1, result;
				
				try {
		    		// An exception from transform goes to transformOnError, and its return value
		    		// is then routed like a normal result.
		    		result = recordTransform.transform(inputs, outputs);
		    	} catch (Exception ex) {
		    		result = recordTransform.transformOnError(ex, inputs, outputs);
		    	}
		    	
		    	// ALL sends every output record, a non-negative result names the one output port
		    	// to write, SKIP writes nothing, and -2 or lower ends the run with ERROR.
		    	if (result == RecordTransform.ALL) {
					// send each output record through its output port
					for (int outPortNo = 0; outPortNo < numOutputs; outPortNo++) {
						writeRecord(outPortNo, outputs[outPortNo]);
					}
				} else if(result >= 0) {
					// send the output record through result output port
					writeRecord(result,outputs[result]);
		    	} else if (result == RecordTransform.SKIP) {
		    		// skip record
		    	} else if (result <= -2) {
					return Result.ERROR;
				}
			} else {
				break main;
			}
		}
		// Leaving the loop because runIt was cleared reports ABORTED; ending because all inputs
		// finished reports FINISHED_OK.
		return runIt  ? Result.FINISHED_OK : Result.ABORTED;
	}

	@Override
    public void postExecute() throws ComponentNotReadyException {
        super.postExecute();
        recordTransform.postExecute();
    }

    @SuppressWarnings("deprecation")
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException,
			AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
        // The type attribute must name this component, compared case-insensitively, before
        // anything else is read.
        if (!xattribs.getString("type").equalsIgnoreCase(COMPONENT_TYPE)) {
			throw new XMLConfigurationException(
					MessageFormat.format(Messages.getString("AbstractFileOperation.invalid_attribute_value"), StringUtils.quote("type")));
        }
        Combine combine = new Combine(xattribs.getString(Node.XML_ID_ATTRIBUTE), graph);
        
        // The transform text and URL are read with special characters off. An absent transform
        // setting stays null, and incompleteTuples defaults to false.
        combine.transformSource = xattribs.getStringEx(Combine.TRANSFORM_KEY, null, RefResFlag.SPEC_CHARACTERS_OFF);
        combine.transformClassName = xattribs.getString(TRANSFORM_CLASS_KEY, null);
        combine.transformUrl = xattribs.getStringEx(TRANSFORM_URL_KEY, null, RefResFlag.SPEC_CHARACTERS_OFF);
        combine.charsetName = xattribs.getString(CHARSET_KEY, null);
        combine.allowIncompleteTuples = xattribs.getBoolean(INCOMPLETE_TUPLES_KEY, false);
        // Every attribute except id, transform and transformClass becomes a transform property, so
        // transformURL, charset and incompleteTuples are included.
        combine.transformProperties = xattribs.attributes2Properties(new String[]{Node.XML_ID_ATTRIBUTE, TRANSFORM_KEY, TRANSFORM_CLASS_KEY});
		return combine;
	}
	
}
