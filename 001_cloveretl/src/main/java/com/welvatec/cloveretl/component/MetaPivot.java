/*
 * Normalizer-based component whose extra validation requires each output port's metadata to have
 * nine named fields, eight of which must carry a given field type code. fromXML builds the
 * PivotNodeHolder first, because the constructor needs it, and then gives the holder a reference
 * to the new node. init returns early when the node is already initialised.
 */
package com.welvatec.cloveretl.component;

import org.jetel.component.Normalizer;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.TransformationGraph;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class MetaPivot extends Normalizer {
	
	public static final String COMPONENT_TYPE = "META_PIVOT";
	
	private static final String OUTPUT_FORMAT_ERROR = "Output metadata does not conform to necessary format!";
	private static final String MISSING_TYPE_ERROR = "Your metadata is missing a required type!";
	
	public MetaPivot(String id, PivotNodeHolder holder) {
		super(id, holder);
	}
	
	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}	

	@Override
	public void init() throws ComponentNotReadyException {
		// Returns early so that the base initialisation never runs a second time.
		if (isInitialized()) return;
		super.init();
	}
	
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xml = new ComponentXMLAttributes(xmlElement, graph);
		PivotNodeHolder holder = new PivotNodeHolder();
		MetaPivot node = new MetaPivot(xml.getString("id"), holder);
		// Set after construction because the holder exists before the node and the two refer to
		// each other.
		holder.setNode(node);
		
		return node;
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		// The base checks run first, and the problems below are added to the same status.
		ConfigurationStatus ret = super.checkConfig(status);
		
		// Every output port is checked in turn.
		for (OutputPort outport : getOutPorts()) {
			DataRecordMetadata md = outport.getMetadata();
			if (md.getField("fieldName")    == null ||
				md.getField("valueBoolean") == null ||
				md.getField("valueByte")    == null ||
				md.getField("valueDate")    == null ||
				md.getField("valueDecimal") == null ||
				md.getField("valueInteger") == null ||
				md.getField("valueLong")    == null ||
				md.getField("valueNumber")  == null ||
				md.getField("valueString")  == null) {
				ret.add(new ConfigurationProblem(MISSING_TYPE_ERROR, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL));
				// Stops after the first port with a missing field, which also keeps the type
				// checks below from calling getType on a null field.
				break;
			}

			// A port with all nine fields but any value field of a different type code gets a
			// single format error, and the loop goes on to the next port.
			if (!((md.getField("valueBoolean").getType() == 'b') &&
					  (md.getField("valueByte")   .getType() == 'B') &&
					  (md.getField("valueDate")   .getType() == 'D') &&
					  (md.getField("valueDecimal").getType() == 'd') &&
					  (md.getField("valueInteger").getType() == 'i') &&
					  (md.getField("valueLong")   .getType() == 'l') &&
					  (md.getField("valueNumber") .getType() == 'N') &&
					  (md.getField("valueString") .getType() == 'S'))) {
				ret.add(new ConfigurationProblem(OUTPUT_FORMAT_ERROR, ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL));
			}
		}
		
		return ret;
	}

}
