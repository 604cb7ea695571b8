/*
 * Cluster variant of LoadBalancingPartition that keeps the parent's behaviour, reports its own
 * type string and adds a port-count check. fromXML reads only the id attribute.
 */
package com.welvatec.cloveretl.component;

import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

public class ClusterLoadBalancingPartition extends LoadBalancingPartition {
	
	public ClusterLoadBalancingPartition(String id, TransformationGraph graph) {
		super(id, graph);
	}

	@Override
	public String getType() {
		return "CLUSTER_LOAD_BALANCING_PARTITION";
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);

		// Exactly one input and one output port are required, added on top of the parent's check;
		// both branches return the same status, so this only adds problems.
		if (! checkInputPorts(status, 1, 1)
		    || ! checkOutputPorts(status, 1, 1)) {
			return status;
		}
		
		return status;
	}
        
    public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);
        return new ClusterLoadBalancingPartition(xattribs.getString(XML_ID_ATTRIBUTE), graph);
    }

}
