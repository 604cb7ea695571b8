// Stand-in of the engine (the host): reads a node's attributes, from XML attributes or <attr name=...> children.
package org.jetel.util.property;

import java.util.Arrays;
import java.util.Properties;

import org.jetel.exception.AttributeNotFoundException;
import org.jetel.graph.TransformationGraph;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a node's values from an XML attribute or, failing that, a child attr element whose name
 * matches, then resolves references through a resolver built from the graph's properties. Numeric
 * getters trim before parsing, so bad text throws NumberFormatException; getTimeInterval
 * multiplies a whole number by its unit, so "2 m" gives 120000.
 */
public class ComponentXMLAttributes {

	public static final String XML_ATTRIBUTE_NODE_NAME = "attr";
	public static final String XML_ATTRIBUTE_NODE_NAME_ATTRIBUTE = "name";

	private final Element element;
	private final PropertyRefResolver resolver;

	public ComponentXMLAttributes(Element element, TransformationGraph graph) {
		this.element = element;
		this.resolver = new PropertyRefResolver(graph != null ? graph.getGraphProperties() : null);
	}

	/** The raw value: the XML attribute, else the text of a child <attr name="key">; null when absent. */
	private String raw(String key) {
		if (element.hasAttribute(key)) {
			return element.getAttribute(key);
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element && XML_ATTRIBUTE_NODE_NAME.equals(child.getNodeName())
					&& key.equals(((Element) child).getAttribute(XML_ATTRIBUTE_NODE_NAME_ATTRIBUTE))) {
				return child.getTextContent();
			}
		}
		return null;
	}

	public boolean exists(String key) {
		return raw(key) != null;
	}

	public String getStringEx(String key, RefResFlag flag) throws AttributeNotFoundException {
		String value = raw(key);
		if (value == null) {
			throw new AttributeNotFoundException(key);
		}
		return resolver.resolveRef(value, flag);
	}

	public String getStringEx(String key, String defaultValue, RefResFlag flag) {
		String value = raw(key);
		return value == null ? defaultValue : resolver.resolveRef(value, flag);
	}

	public String getString(String key) throws AttributeNotFoundException {
		return getStringEx(key, RefResFlag.ALL_REFERENCES);
	}

	public String getString(String key, String defaultValue) {
		return getStringEx(key, defaultValue, RefResFlag.ALL_REFERENCES);
	}

	public int getInteger(String key) throws AttributeNotFoundException {
		return Integer.parseInt(getString(key).trim());
	}

	public int getInteger(String key, int defaultValue) {
		String value = getString(key, null);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public long getLong(String key) throws AttributeNotFoundException {
		return Long.parseLong(getString(key).trim());
	}

	public double getDouble(String key) throws AttributeNotFoundException {
		return Double.parseDouble(getString(key).trim());
	}

	public boolean getBoolean(String key) throws AttributeNotFoundException {
		return Boolean.parseBoolean(getString(key).trim());
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String value = getString(key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/** The node element's XML attributes, resolved, except the excluded ones. */
	public Properties attributes2Properties(String[] exclude) {
		Properties properties = new Properties();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			String name = attributes.item(i).getNodeName();
			if (!Arrays.asList(exclude).contains(name)) {
				properties.setProperty(name, resolver.resolveRef(attributes.item(i).getNodeValue()));
			}
		}
		return properties;
	}

	/** A time interval in milliseconds: a number with an optional unit ms, s, m, h or d. */
	public long getTimeInterval(String key) throws AttributeNotFoundException {
		String value = getString(key).trim().toLowerCase();
		String number = value.replaceAll("[a-z\\s]+$", "");
		String unit = value.substring(number.length()).trim();
		long factor = unit.isEmpty() || unit.equals("ms") ? 1 : unit.equals("s") ? 1000 : unit.equals("m") ? 60000
				: unit.equals("h") ? 3600000 : unit.equals("d") ? 86400000 : -1;
		if (factor < 0) {
			throw new NumberFormatException("Invalid time interval: " + value);
		}
		return Long.parseLong(number) * factor;
	}
}
