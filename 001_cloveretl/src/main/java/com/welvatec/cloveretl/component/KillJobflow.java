/*
 * Kills running jobflows with exactly the same attributes, mappings and execution steps as
 * KillGraph. It differs only in the component type it reports.
 */
package com.welvatec.cloveretl.component;

import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * @see KillGraph
 */
public class KillJobflow extends KillGraph {

	public final static String COMPONENT_TYPE = "KILL_JOBFLOW";

    public KillJobflow(String id, TransformationGraph graph) {
        super(id, graph);
    }

    @Override
    public String getType() {
        return COMPONENT_TYPE;
    }
    
	/**
	 * Builds a KillJobflow rather than a KillGraph, then reads attributes through the inherited
	 * loadAttributesFromXML.
	 */
	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes componentXMLAttributes = new ComponentXMLAttributes(nodeXML, graph);
		KillJobflow node = new KillJobflow(componentXMLAttributes.getString(Node.XML_ID_ATTRIBUTE), graph);
		node.loadAttributesFromXML(componentXMLAttributes);
		return node;
	}

}
