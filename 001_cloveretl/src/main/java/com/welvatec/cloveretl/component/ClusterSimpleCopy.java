package com.welvatec.cloveretl.component;

import org.jetel.component.SimpleCopy;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * <p>
 * <h3>ClusterSimpleCopy</h3>
 * <p/>
 * <table border="1">
 *   <th>Component:</th>
 * <tr><td><h4><i>Name:</i></h4></td>
 * <td>Simple copy</td></tr>
 * <tr><td><h4><i>Category:</i></h4></td>
 * <td></td></tr>
 * <tr><td><h4><i>Description:</i></h4></td>
 * <td>The component reads data records from one input and writes them to one output.</td></tr>
 * <tr><td><h4><i>Inputs:</i></h4></td>
 * <td>[0]- input records</td></tr>
 * <tr><td><h4><i>Outputs:</i></h4></td>
 * <td>[0]- duplicated input records</td></tr>
 * <tr><td><h4><i>Comment:</i></h4></td>
 * <td></td></tr>
 * </table>
 *
 */
public class ClusterSimpleCopy extends SimpleCopy {

	public ClusterSimpleCopy(String id) {
		super(id);
	}

	@Override
	public String getType() {
		return "CLUSTER_SIMPLE_COPY";
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		// Requires exactly one input and one output port; the port checks record any problems in
		// status.
		if (!checkInputPorts(status, 1, 1) || !checkOutputPorts(status, 1, 1)) {
			return status;
		}
		
		return status;
	}

	public static Node fromXML(TransformationGraph graph, Element xmlElement)
            throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
        // Only the id attribute is read, so no other XML attribute affects this component, and the
        // graph is not passed to the constructor.
        return new ClusterSimpleCopy(xattribs.getString("id"));
	}
	
}
