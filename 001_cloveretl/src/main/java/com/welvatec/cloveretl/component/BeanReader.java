/*
 * Reads tree-structured data taken only from graph dictionary entries, reusing the generic
 * TreeReader machinery with a bean-specific parser provider. fromXML builds the component from its
 * XML element, and readCommonAttributes fills in the shared reader settings. At run time the
 * source iterator defaults every source to discrete processing. checkConfig reports an error for
 * any source that is not a dictionary reference, or that asks for source or stream processing.
 */
package com.welvatec.cloveretl.component;

import com.welvatec.cloveretl.component.tree.reader.bean.BeanParserProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetel.component.TreeReader;
import org.jetel.component.tree.reader.TreeReaderParserProvider;
import org.jetel.data.Defaults;
import org.jetel.enums.ProcessingType;
import org.jetel.exception.AttributeNotFoundException;
import org.jetel.exception.ConfigurationProblem;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.TransformationGraph;
import org.jetel.util.SourceIterator;
import org.jetel.util.property.ComponentXMLAttributes;
import org.w3c.dom.Element;

/**
 * A class that represents the <code>BeanReader</code> component. 
 */
public class BeanReader extends TreeReader {
	
	static Log LOG = LogFactory.getLog(BeanReader.class);

	public static final String COMPONENT_TYPE = "BEAN_READER";
	
	public BeanReader(String id) {
		super(id);
	}
	
	@Override
	protected SourceIterator createSourceIterator() {
		SourceIterator iterator = super.createSourceIterator();
		// Sources without an explicit processing-type suffix are read as discrete; explicit source
		// or stream suffixes are reported by checkConfig instead.
		iterator.setDefaultProcessingType(ProcessingType.DISCRETE); // bean reader supports discrete only
		return iterator;
	}
	
	/**
	 * @param nodeXML
	 * @return instance of BeanReader created from XML definition
	 * @see org.jetel.graph.Node#fromXML(org.jetel.graph.TransformationGraph, org.w3c.dom.Element)
	 */
	public static Node fromXML(TransformationGraph graph, Element nodeXML) throws XMLConfigurationException, AttributeNotFoundException {
		ComponentXMLAttributes xattribs = new ComponentXMLAttributes(nodeXML, graph);
		// The id attribute is read first because the constructor needs it; readCommonAttributes
		// then reads the remaining TreeReader attributes from the same element.
		BeanReader beanReader = new BeanReader(xattribs.getString(XML_ID_ATTRIBUTE));
		readCommonAttributes(beanReader, xattribs);
		return beanReader;
	}
	
	@Override
	public String getType() {
		return COMPONENT_TYPE;
	}
	
	@Override
	protected TreeReaderParserProvider getTreeReaderParserProvider() {
		return new BeanParserProvider();
	}
	
	
	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		
		// fileURL may list several sources, so each piece after splitting on the path separator is
		// checked on its own, and one bad entry adds an error without hiding the others.
		for(String sourceArg: fileURL.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX)) {
			if(sourceArg.startsWith("dict:")) {
			    // Keeps everything after the first colon, so "dict:entry:x" gives "entry:x" and a
			    // trailing processing-type suffix is still visible to the next test.
			    String dictionarySource = sourceArg.substring(sourceArg.indexOf(':') + 1).trim();
			    if(dictionarySource.endsWith(":" + ProcessingType.SOURCE.getId()) || dictionarySource.endsWith(":" + ProcessingType.STREAM.getId())) {
		            status.add(new ConfigurationProblem("Only \":" + ProcessingType.DISCRETE + "\" input dictionary procesing type suffix allowed. Source URL not suported: " + sourceArg,
			 				ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL, "fileURL"));
			    }
			} else {
 				// Any non-dictionary source, such as a plain file path, is recorded as an error.
 				status.add(new ConfigurationProblem("Only reading from dictionary allowed. Source URL not suported: " + sourceArg,
 	 				ConfigurationStatus.Severity.ERROR, this, ConfigurationStatus.Priority.NORMAL, "fileURL"));
 			}
		}
		
		return status;
	}
	
}
