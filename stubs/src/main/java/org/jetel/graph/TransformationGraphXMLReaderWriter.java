// Stand-in of the engine (the host): loads a graph file (parameters, metadata, nodes, edges).
package org.jetel.graph;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.dictionary.DictionaryEntry;
import org.jetel.graph.runtime.GraphRuntimeContext;
import org.jetel.metadata.DataFieldContainerType;
import org.jetel.metadata.DataFieldMetadata;
import org.jetel.metadata.DataFieldType;
import org.jetel.metadata.DataRecordMetadata;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds a graph from a file whose root holds Parameter, Dictionary, Metadata, Node and Edge
 * elements as direct children, with each Metadata element carrying the record attributes and Field
 * children itself. Graph files of the engine instead put metadata and the dictionary inside a
 * Global element, put fields inside a Record element, and nest nodes and edges in Phase elements.
 * Because only direct children of the root are read, such a file loads here with no metadata,
 * nodes or edges.
 */
public class TransformationGraphXMLReaderWriter {

	/** Loads the graph at graphURL; its folder becomes the context URL unless the context names one. */
	public static TransformationGraph loadGraph(URL graphURL, GraphRuntimeContext context) throws XMLConfigurationException {
		Document document;
		try (InputStream in = graphURL.openStream()) {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new XMLConfigurationException("Cannot read graph " + graphURL + ": " + e.getMessage(), e);
		}
		Element root = document.getDocumentElement();
		TransformationGraph graph = new TransformationGraph(root.getAttribute("name"));
		if (context.getContextURL() == null) {
			context.setContextURL(graphURL);
		}
		graph.setRuntimeContext(context);

		for (Element parameter : children(root, "Parameter")) {
			graph.getGraphProperties().setProperty(parameter.getAttribute("name"), parameter.getAttribute("value"));
		}
		for (Map.Entry<Object, Object> property : context.getAdditionalProperties().entrySet()) {
			graph.getGraphProperties().setProperty((String) property.getKey(), (String) property.getValue());
		}
		for (Element dictionary : children(root, "Dictionary")) {
			for (Element entry : children(dictionary, "Entry")) {
				graph.getDictionary().addEntry(readDictionaryEntry(entry, graph));
			}
		}
		for (Element metadata : children(root, "Metadata")) {
			graph.addDataRecordMetadata(metadata.getAttribute("id"), readMetadata(metadata, graph));
		}
		for (Element nodeXML : children(root, "Node")) {
			String type = nodeXML.getAttribute(Node.XML_TYPE_ATTRIBUTE);
			graph.addNode(ComponentFactory.createComponent(graph, type, nodeXML));
		}
		int edgeNumber = 0;
		for (Element edgeXML : children(root, "Edge")) {
			String id = edgeXML.hasAttribute("id") ? edgeXML.getAttribute("id") : "Edge" + edgeNumber;
			edgeNumber++;
			String[] from = edgeXML.getAttribute("fromNode").split(":");
			String[] to = edgeXML.getAttribute("toNode").split(":");
			Node fromNode = graph.getNodes().get(from[0]);
			Node toNode = graph.getNodes().get(to[0]);
			if (fromNode == null || toNode == null) {
				throw new XMLConfigurationException("Edge " + id + " joins unknown node " + (fromNode == null ? from[0] : to[0]));
			}
			DataRecordMetadata metadata = graph.getDataRecordMetadata(edgeXML.getAttribute("metadata"));
			if (metadata == null) {
				throw new XMLConfigurationException("Edge " + id + " has unknown metadata " + edgeXML.getAttribute("metadata"));
			}
			graph.addEdge(new Edge(id, metadata), fromNode, Integer.parseInt(from[1]), toNode, Integer.parseInt(to[1]));
		}
		return graph;
	}

	private static DataRecordMetadata readMetadata(Element xml, TransformationGraph graph) throws XMLConfigurationException {
		ComponentXMLAttributes attributes = new ComponentXMLAttributes(xml, graph);
		boolean fixed = "fixed".equalsIgnoreCase(xml.getAttribute("type"));
		DataRecordMetadata metadata = new DataRecordMetadata(attributes.getString("name", xml.getAttribute("id")),
				fixed ? DataRecordMetadata.FIXEDLEN_RECORD : DataRecordMetadata.DELIMITED_RECORD);
		metadata.setLabel(attributes.getString("label", null));
		metadata.setFieldDelimiter(attributes.getString("fieldDelimiter", "|"));
		metadata.setRecordDelimiter(attributes.getString("recordDelimiter", "\n"));
		for (Element fieldXML : children(xml, "Field")) {
			ComponentXMLAttributes field = new ComponentXMLAttributes(fieldXML, graph);
			DataFieldType type;
			try {
				type = DataFieldType.fromName(field.getString("type", "string"));
			} catch (IllegalArgumentException e) {
				throw new XMLConfigurationException("Metadata " + metadata.getName() + ": " + e.getMessage());
			}
			DataFieldMetadata fieldMetadata = new DataFieldMetadata(field.getString("name", null), type, field.getString("delimiter", null));
			fieldMetadata.setSize(field.getInteger("size", 0));
			fieldMetadata.setLabel(field.getString("label", null));
			fieldMetadata.setFormatStr(field.getString("format", null));
			fieldMetadata.setDefaultValueStr(field.getString("default", null));
			fieldMetadata.setContainerType(DataFieldContainerType.fromName(field.getString("containerType", null)));
			metadata.addField(fieldMetadata);
		}
		return metadata;
	}

	/** <Entry name="..." type="long" input="true" output="false" value="..."/>; the value is optional. */
	private static DictionaryEntry readDictionaryEntry(Element xml, TransformationGraph graph) throws XMLConfigurationException {
		ComponentXMLAttributes attributes = new ComponentXMLAttributes(xml, graph);
		String name = attributes.getString("name", null);
		String type = attributes.getString("type", "string");
		try {
			if (!DictionaryEntry.OBJECT_TYPE.equals(type)) {
				DataFieldType.fromName(type);
			}
			DictionaryEntry entry = new DictionaryEntry(name, type, attributes.getBoolean("input", false), attributes.getBoolean("output", false));
			if (attributes.exists("value")) {
				entry.setValue(attributes.getString("value", null));
			}
			return entry;
		} catch (RuntimeException e) {
			throw new XMLConfigurationException("Dictionary entry " + name + ": " + e.getMessage(), e);
		}
	}

	static Iterable<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) {
				result.add((Element) nodes.item(i));
			}
		}
		return result;
	}

}
