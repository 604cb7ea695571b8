/*
 * Cluster variant of the simple gather component. fromXML builds it from the id attribute alone.
 * checkConfig adds port-count and metadata checks on top of the base validation and reports
 * problems into the passed status instead of throwing.
 */
package com.welvatec.cloveretl.component;

import org.jetel.component.SimpleGather;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class ClusterSimpleGather extends SimpleGather {

	public ClusterSimpleGather(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return "CLUSTER_SIMPLE_GATHER";
	}
	
    public static Node fromXML(TransformationGraph graph, Element xmlElement) 
            throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
        // No other XML attribute is read here, so everything except the id keeps the base class
        // defaults.
        return new ClusterSimpleGather(xattribs.getString(XML_ID_ATTRIBUTE), graph);
    }
    
    @Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
    	// The base checks record their findings into the same status before the gather-specific
    	// checks add theirs.
    	super.checkConfig(status);
		// Any number of inputs, but at least one, are gathered into one output. Metadata are
		// compared only after both port counts pass.
		if (!checkInputPorts(status, 1, Integer.MAX_VALUE) || !checkOutputPorts(status, 1, 1)) {
			return status;
		}
		checkMetadata(status, getInMetadata(), getOutMetadata(), false);
		
        return status;
	}
	
}
