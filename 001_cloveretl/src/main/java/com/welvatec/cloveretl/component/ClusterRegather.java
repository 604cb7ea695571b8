/*
 * Cluster regather node that behaves like ClusterSimpleGather and differs only in the type string
 * it reports.
 */
package com.welvatec.cloveretl.component;

import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class ClusterRegather extends ClusterSimpleGather {

	public ClusterRegather(String id, TransformationGraph graph) {
		super(id, graph);
	}
	
	@Override
	public String getType() {
		return "CLUSTER_REGATHER";
	}

    public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);

        // Only the id attribute is read from the XML element; no other attribute is taken here.
        return new ClusterRegather(xattribs.getString(XML_ID_ATTRIBUTE), graph);
    }

}
