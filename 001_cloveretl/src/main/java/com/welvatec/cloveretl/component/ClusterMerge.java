package com.welvatec.cloveretl.component;

import org.jetel.component.Merge;
import org.jetel.data.Defaults;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * <h3>Cluster Merge Component</h3>
 *
 *<table border="1">
 *  <th>Component:</th>
 *  <tr><td><h4><i>Name:</i></h4></td>
 *  <td>Cluster Merge</td></tr>
 *  <tr><td><h4><i>Inputs:</i></h4></td>
 *  <td>1</td></tr>
 *  <tr><td><h4><i>Outputs:</i></h4></td>
 *  <td>1</td></tr>
 *  </table>
 *
 * See {@link org.jetel.component.Merge}
 *
 * @see org.jetel.component.Merge
 * 
 */
public class ClusterMerge extends Merge {
    
    public ClusterMerge(String id, TransformationGraph graph) {
        super(id, graph);
    }

    @Override
    public String getType() {
        return "CLUSTER_MERGE";
    }
    
    /**
     * XML fields: <br>
     * <table border="1">
     *    <tr><td>mergeKey</td><td> input field names to be used as merge key </td></tr>
     * </table>
     */
    public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
        ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);
        ClusterMerge merge = new ClusterMerge(xattribs.getString(XML_ID_ATTRIBUTE), graph);
    	// mergeKey is read with no default, so a missing attribute fails here. Its value is split
    	// into field names on the key delimiter, so "a;b" gives the two keys "a" and "b" when ";"
    	// is a delimiter.
    	merge.setMergeKeys(xattribs.getString("mergeKey").split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX));
        return merge;
    }

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);

		// Exactly one input port and one output port. Both branches return the same status; the
		// early return only skips any checks added after it.
		if (! checkInputPorts(status, 1, 1)
		    || ! checkOutputPorts(status, 1, 1)) {
			return status;
		}
		
		return status;
	}
}
