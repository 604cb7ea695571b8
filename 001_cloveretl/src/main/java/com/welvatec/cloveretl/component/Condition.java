/*
 * Filter component that reuses ExtFilter's behaviour under its own CONDITION type and is built
 * from graph XML through fromXML.
 */
package com.welvatec.cloveretl.component;

import org.jetel.component.ExtFilter;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.w3c.dom.Element;

public class Condition extends ExtFilter {

	public static final String COMPONENT_TYPE = "CONDITION";

	public Condition(String id) {
		super(id);
	}

	public Condition(String id, String conditionExpressionString) {
		super(id,conditionExpressionString);
	}

	public String getType() {
		return COMPONENT_TYPE;
	}

	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		// The id and the filter expression go to the two-argument constructor. The expression is
		// resolved with special-character handling turned off, in the same way the base filter
		// attribute constant names it.
		return new Condition(xattribs.getString(XML_ID_ATTRIBUTE),
				xattribs.getStringEx(XML_FILTEREXPRESSION_ATTRIBUTE, RefResFlag.SPEC_CHARACTERS_OFF));
	}
	
}
