/*
 * Parses JSON input into records by reusing TreeReader's common tree-reading behaviour. It
 * contributes a JSON parser provider built with the configured charset. Its configuration check
 * adds one rule on top of TreeReader's checks.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.tree.reader.json.JsonReaderParserProvider;

import org.jetel.component.AdditionalComponentAttributes;
import org.jetel.component.TreeReader;
import org.jetel.component.tree.reader.TreeReaderParserProvider;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * <h3>JSON Reader</h3>
 * 
 * JSON Reader parses JSON data and maps it into a record structure.
 * 
 * @see org.jetel.component.TreeReader
 *
 */
public class JsonReader extends TreeReader {

	/**
	 * Taken from AdditionalComponentAttributes, so getType and the XML type string share one
	 * source.
	 */
	public static final String COMPONENT_TYPE = AdditionalComponentAttributes.JSON_READER.getComponentType();
	
	public static Node fromXML(TransformationGraph graph, Element xmlElement) throws XMLConfigurationException, AttributeNotFoundException {
		final ComponentXMLAttributes xattribs = new ComponentXMLAttributes(xmlElement, graph);
		final JsonReader treeReader = new JsonReader(xattribs.getString(XML_ID_ATTRIBUTE));
		// All attributes come from TreeReader's shared reader, so this component accepts exactly
		// the attributes TreeReader defines.
		readCommonAttributes(treeReader, xattribs);
		return treeReader;
	}

	public JsonReader(String id) {
		super(id);
	}

	@Override
	protected TreeReaderParserProvider getTreeReaderParserProvider() {
		// A new provider is created per call, using the charset currently held by TreeReader.
		return new JsonReaderParserProvider(charset);
	}

	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus ret) {
		ConfigurationStatus status = super.checkConfig(ret);
		
		// Runs after TreeReader's own checks and adds its findings to the same status object,
		// which is then returned.
		disallowEmptyCharsetOnDictionaryAndPort(status);
		
		return status;
	}
}
