/*
 * Runs the same monitoring as MonitorGraph under the MONITOR_JOBFLOW type, inheriting all setup,
 * polling and mapping, and changes only the reported type and the factory.
 */
package com.welvatec.cloveretl.component;

import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class MonitorJobflow extends MonitorGraph {

	public final static String COMPONENT_TYPE = "MONITOR_JOBFLOW";

    public MonitorJobflow(String id, TransformationGraph graph) {
    	super(id, graph);
    }

    @Override
    public String getType(){
        return COMPONENT_TYPE;
    }
    

	/**
	 * Builds the node the same way as MonitorGraph.fromXML, so both types accept the same
	 * attributes.
	 */
	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		MonitorJobflow graphMonitor = null;
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);
		
		graphMonitor = new MonitorJobflow(xattribs.getString(XML_ID_ATTRIBUTE), graph);
		graphMonitor.loadAttributesFromXML(xattribs);

		return graphMonitor;
	}
}
