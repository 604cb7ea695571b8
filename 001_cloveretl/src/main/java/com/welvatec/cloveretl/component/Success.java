/*
 * Defines a terminal component that logs a message at INFO level, once per input record or a
 * single time when no input port is connected. The configured message attribute becomes the
 * default value of the single string output field "message", and the inherited CTL mapping fills
 * that field on each run. processToken then reads the field back and logs it. fromXML builds an
 * instance from the XML id, the optional message and the mapping attributes.
 */
package com.welvatec.cloveretl.component;

import org.apache.log4j.Level;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.UserAbortException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.CloverString;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;

public class Success extends Terminate {
	
    public final static String COMPONENT_TYPE = "SUCCESS";
    
    public static final String XML_MESSAGE_ATTRIBUTE = "message";
	
	private static final String METADATA_NAME = "Success";
    
    private static final int MESSAGE_FIELD_INDEX = 0;
    private static final String MESSAGE_FIELD_NAME = "message";
    
    private String message;

	public Success(String id, TransformationGraph graph) {
		super(id, graph);
	}
	
	@Override
	public String getType(){
		return COMPONENT_TYPE;
	}
	
    @Override
    protected void setMappingDefaultValues() {
        // Called by Terminate.initMapping before mapping.init, so setMessage must run before init
        // for the default to take effect; with no message set the default is null.
        mapping.setDefaultOutputValue(OUTPUT_RECORD_ID, MESSAGE_FIELD_NAME, message);
    }
	
	@Override
	protected void processToken() throws UserAbortException {
        // The field holds this run's mapping output, seeded with the message default from
        // setMappingDefaultValues.
        CloverString cloverString = (CloverString) mapping.getOutput(OUTPUT_RECORD_ID, MESSAGE_FIELD_NAME);
        String message = CloverString.stringValue(cloverString);
        // An empty or null result logs nothing for this token.
        if (!StringUtils.isEmpty(message)) {
            if (inputRecord != null) {
                // With an input port the message is logged through the token tracker, tied to the
                // record just read.
                tokenTracker.logMessage(inputRecord, Level.INFO, message, null);
            } else {
                // no input record means the component runs without any input
                getLog().info("Message: " + message);
            }
        }
	}

	@Override
    public DataRecordMetadata createOutputMetadata() {
		return createSuccessMetadata();
	}
	
	/**
	 * Static, so the metadata can be built without an instance; it has one string field,
	 * "message", at index 0.
	 */
	public static DataRecordMetadata createSuccessMetadata() {
		DataRecordMetadata metadata = new DataRecordMetadata(METADATA_NAME);
        metadata.addField(MESSAGE_FIELD_INDEX, new DataFieldMetadata(MESSAGE_FIELD_NAME, DataFieldType.STRING, null));
        return metadata;
    }
	
    public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xmlAttrs = new ComponentXMLAttributes(xmlElement, graph);
        Success result = new Success(xmlAttrs.getString(XML_ID_ATTRIBUTE), graph);
        if (xmlAttrs.exists(XML_MESSAGE_ATTRIBUTE)) {
            result.setMessage(xmlAttrs.getString(XML_MESSAGE_ATTRIBUTE));
        }
        // The mapping is read with special-character resolution off and is null when the attribute
        // is absent.
        result.setMapping(xmlAttrs.getStringEx(XML_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));

        return result;
    }

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
