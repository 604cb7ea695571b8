package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.validator.RecordValidator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.Result;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.SynchronizeUtils;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * Validates records against a set of conditions and redirects valid records to the first output
 * port and invalid records along with error messages to the second output port. Valid records 
 * can further be processed using any other component.
 * 
 * <table border="1">
 *  <th>Component:</th>
 * <tr><td><h4>Validator</h4></td>
 * <td></td></tr>
 *  <tr><td><h4>Description:</h4></td>
 *  <td>
 *  Validates records
 *  </td>
 *  </tr>
 *  <tr><td><h4>Inputs:</h4></td>
 *  <td>
 *  [0]- arbitrary data flow that contains metadata
 *  </td>
 *  </tr>
 *  <tr><td><h4>Outputs:</h4></td><td>
 *		[0] - valid records<br>
 *  	[1] - invalid records
 *  </td></tr>
 *  <tr><td><h4>Comment:</h4></td>
 *  <td>
 *  Valid records can be further processed by any other component.
 *  </td></tr>
 *  <tr><td><h4>XML attributes:</h4></td>
 *  <td><b>id</b></td>
 *  <td>ID of the Component.
 *  </td></tr>
 * </table>
 *
 */

public class Validator extends Node {

	
	private static final String CONDITIONS_ATTRIBUTE="conditions";
    private static final String INVALID_CONDITIONS_LIMIT_ATTRIBUTE="invalidConditionsLimit";
    private static final String INVALID_RECORDS_LIMIT_ATTRIBUTE="invalidRecordsLimit";

	public final static String COMPONENT_TYPE = "VALIDATOR";

	private static int STATUS_INVALID = 0;
	private static int STATUS_PENDING = 1;

	int portCount;
	private DataRecordMetadata[] inputMetadata;
	private DataRecordMetadata[] outputMetadata;
	
	private String conditions = null; 
    private int invalidConditionsLimit = 0;
	private int invalidRecordsLimit = 0;
	
    private RecordValidator validator;

	static Log LOG = LogFactory.getLog(Validator.class);

	public Validator(String id) {
		super(id);
	}

	@Override
	public Result execute() throws Exception {
		
		// Wrapped in an array because the validator takes an array of records, matching the
		// metadata array it was built with.
		DataRecord[] records = {DataRecordFactory.newRecord(inputMetadata[0])};
        records[0].init();
        // The error record holds the input fields followed by the error message in its last field.
        // Example: with 3 input fields, fields 0 to 2 are copied by index and the message goes
        // into field 3. Output port 1 metadata must therefore start with the input fields in the
        // same order. Without output port 1 there is no error record, and invalid records are dropped.
        DataRecord errorRecord = portCount > 1 ? DataRecordFactory.newRecord(outputMetadata[1]) : null;
        if (errorRecord != null) errorRecord.init();
        
        // Ends when readRecord returns null at end of input, or when the component is aborted.
        while (records[0] != null && runIt) {
                records[0] = readRecord(0,records[0]);
                if (records[0]!=null) {
                	if (validator.validate(records)) { // valid record
                		writeRecord(0,records[0]);
                	} else if (errorRecord != null) {
                		
                		for (int i = 0; i < inputMetadata[0].getNumFields(); i++) {
					        errorRecord.getField(i).setValue(records[0].getField(i));
                        }
                		errorRecord.getField(errorRecord.getMetadata().getNumFields()-1).setValue(validator.getErrorMessage());
                		writeRecord(1,errorRecord);
                	}
                } 
            SynchronizeUtils.cloverYield();
        }
        // Sent after the loop, including after an abort, so downstream components see end of data.
        broadcastEOF();
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
		
	}

	@Override
    public void init() throws ComponentNotReadyException {
        // Repeated calls return early, so ports and validator are set up only once.
        if(isInitialized()) return;
        super.init();
        //metadata
        inputMetadata = new DataRecordMetadata[1];
        inputMetadata[0] = getInputPort(0).getMetadata();
        portCount = getOutPorts().size();
        outputMetadata = new DataRecordMetadata[portCount];
        for (int i = 0; i < portCount; i++) {
            outputMetadata[i] = getOutputPort(i).getMetadata();
        }
        
        //init validator
        if(validator!=null){
    			validator.setMetadata(inputMetadata);
    		}else{
    			validator = new RecordValidator(inputMetadata);
    	}
        validator.init();
        validator.setConditions(conditions); 
    	validator.setInvalidConditionsLimit(invalidConditionsLimit);
	}

	/**
	 * All attributes are optional. Without them, conditions stay null and both limits stay 0.
	 */
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement,graph);
    	Validator validator = new Validator(xattribs.getString(XML_ID_ATTRIBUTE));
        
        if (xattribs.exists(CONDITIONS_ATTRIBUTE)) {
        	validator.setConditions(xattribs.getString(CONDITIONS_ATTRIBUTE));
        }   
        
        if (xattribs.exists(INVALID_CONDITIONS_LIMIT_ATTRIBUTE)) {
        	validator.setInvalidConditionsLimit(xattribs.getInteger(INVALID_CONDITIONS_LIMIT_ATTRIBUTE));
        }
        
        if (xattribs.exists(INVALID_RECORDS_LIMIT_ATTRIBUTE)) {
        	validator.setInvalidRecordsLimit(xattribs.getInteger(INVALID_RECORDS_LIMIT_ATTRIBUTE));
        }
	return validator;

	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		//check ports
		checkInputPorts(status, 1, 1);
		// Allows one input port and one or two output ports.
		checkOutputPorts(status, 1, 2);
        return status;
	}
	
	@Override
	public String getType(){
		return COMPONENT_TYPE;
	}
	
	public void setConditions(String conditions){
		this.conditions = conditions;
	}
				
    public void setInvalidConditionsLimit(int limit) {
        this.invalidConditionsLimit = limit;
    }
    
    public void setInvalidRecordsLimit(int limit) {
        this.invalidRecordsLimit = limit;
    }
}
