/*
 * Stops graph execution by throwing UserAbortException from processToken, with the text held in
 * the errorMessage field of the mapping's output record as the exception message. That record has
 * one string field, built by createFailMetadata. The configured message, or "user abort" when none
 * was given, is registered as that field's default output value, so a mapping that assigns the
 * field supplies the text instead.
 */
package com.welvatec.cloveretl.component;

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
import org.w3c.dom.Element;

/**
 * This component instantly terminates graph execution. It works as if code something like
 * throw new UserAbortException(errorMessage) worked.
 * 
 * The error message is taken from the errorMessage field of the output mapping record.
 */
public class Fail extends Terminate {

	public final static String COMPONENT_TYPE = "FAIL";

	public static final String XML_ERROR_MESSAGE_ATTRIBUTE = "errorMessage";

	private static final String ABORT_MESSAGE = "user abort";

	private static final String METADATA_NAME = "Fail";

	private static final int ERROR_MESSAGE_FIELD_INDEX = 0;

	private static final String ERROR_MESSAGE_FIELD = "errorMessage";

	/**
	 * Starts as ABORT_MESSAGE, and fromXML replaces it only when the errorMessage attribute is
	 * present. It must be set before setMappingDefaultValues runs, because that method passes the
	 * current value to the mapping.
	 */
	private String errorMessage = ABORT_MESSAGE;


	public Fail(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}

	@Override
	protected void setMappingDefaultValues() {
		mapping.setDefaultOutputValue(OUTPUT_RECORD_ID, ERROR_MESSAGE_FIELD, errorMessage);
	}

	@Override
	protected void processToken() throws UserAbortException {
		// The field is declared STRING in createFailMetadata, so the mapping output is cast to
		// CloverString and turned into a plain String for the exception.
		String message = CloverString.stringValue((CloverString) mapping.getOutput(OUTPUT_RECORD_ID, ERROR_MESSAGE_FIELD));
		throw new UserAbortException(message);
	}

	@Override
	protected DataRecordMetadata createOutputMetadata() {
		return createFailMetadata();
	}

	public static DataRecordMetadata createFailMetadata() {
		// Public and static so the layout is available without an instance. The single string
		// field sits at index 0 and is looked up by name in setMappingDefaultValues and
		// processToken.
		DataRecordMetadata metadata = new DataRecordMetadata(METADATA_NAME);
		// This is the only field.
		metadata.addField(ERROR_MESSAGE_FIELD_INDEX, new DataFieldMetadata(ERROR_MESSAGE_FIELD, DataFieldType.STRING, null));
		return metadata;
	}

	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException,
			AttributeNotFoundException {
		ComponentXMLAttributes componentXMLAttributes = new ComponentXMLAttributes(nodeXML, graph);
		Fail node = new Fail(componentXMLAttributes.getString(Node.XML_ID_ATTRIBUTE), graph);
		// The attribute is optional; without it the message stays "user abort".
		if (componentXMLAttributes.exists(XML_ERROR_MESSAGE_ATTRIBUTE))
			node.setErrorMessage(componentXMLAttributes.getString(XML_ERROR_MESSAGE_ATTRIBUTE));
		// The mapping is read with special characters left as written, and is null when the
		// attribute is absent.
		node.setMapping(componentXMLAttributes.getStringEx(XML_MAPPING_ATTRIBUTE, null, RefResFlag.SPEC_CHARACTERS_OFF));
		return node;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

}
