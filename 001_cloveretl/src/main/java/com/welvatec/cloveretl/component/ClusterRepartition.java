/*
 * Creates a cluster repartition component that behaves like ClusterPartition but reports its own
 * type string. fromXML takes the id from the XML, builds the component, and then lets the
 * inherited loadAttributesFromXML read the remaining partition attributes, so attribute parsing
 * stays in the parent.
 */
package com.welvatec.cloveretl.component;

import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class ClusterRepartition extends ClusterPartition {

	public ClusterRepartition(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return "CLUSTER_REPARTITION";
	}
	
    public static Node fromXML(TransformationGraph graph, Element xmlElement)
            throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
        ClusterRepartition repartition = new ClusterRepartition(xattribs.getString("id"), graph);
        // Must run after construction, because the attributes are loaded into the instance that
        // was just created.
        repartition.loadAttributesFromXML(xattribs);
        return repartition;
	}

}
