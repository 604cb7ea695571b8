// Stand-in of the engine (the host): base of the readers that map a tree (an object graph or a parsed document) to records.
package org.jetel.component;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetel.component.tree.reader.InputAdapter;
import org.jetel.component.tree.reader.TreeReaderParserProvider;
import org.jetel.component.tree.reader.TreeStreamParser;
import org.jetel.component.tree.reader.ValueHandler;
import org.jetel.component.tree.reader.XPathEvaluator;
import org.jetel.data.DataField;
import org.jetel.data.DataRecord;
import org.jetel.data.DataRecordFactory;
import org.jetel.data.Defaults;
import org.jetel.data.ListDataField;
import org.jetel.exception.ComponentNotReadyException;
import org.jetel.exception.ConfigurationStatus;
import org.jetel.exception.ConfigurationStatus.Priority;
import org.jetel.exception.ConfigurationStatus.Severity;
import org.jetel.exception.JetelException;
import org.jetel.exception.XMLConfigurationException;
import org.jetel.graph.Node;
import org.jetel.graph.OutputPort;
import org.jetel.graph.Result;
import org.jetel.util.SourceIterator;
import org.jetel.util.property.ComponentXMLAttributes;
import org.jetel.util.property.RefResFlag;
import org.jetel.util.string.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Attributes: fileURL (the sources, see SourceIterator), charset, mapping:
 * <pre>
 * &lt;Context xpath="/root/item" outPort="0"&gt;
 *   &lt;Mapping xpath="name/first" field="firstName"/&gt;
 *   &lt;Context xpath="orders" outPort="1"&gt;&lt;Mapping xpath="../id" field="customer"/&gt;&lt;/Context&gt;
 * &lt;/Context&gt;
 * </pre>
 * Each node a context's xpath selects fills one record of its outPort (a field not mapped takes
 * the value of the path named as the field, if any) and is the context of the nested contexts.
 */
public abstract class TreeReader extends Node {

	public static final String XML_FILE_URL_ATTRIBUTE = "fileURL";
	public static final String XML_CHARSET_ATTRIBUTE = "charset";
	public static final String XML_MAPPING_ATTRIBUTE = "mapping";

	protected String fileURL;
	protected String charset;
	private String mappingDefinition;
	private MappingContext mapping;
	private TreeReaderParserProvider parserProvider;
	private final Map<Integer, DataRecord> outRecords = new HashMap<Integer, DataRecord>();

	public TreeReader(String id) {
		super(id);
	}

	public static void readCommonAttributes(TreeReader reader, ComponentXMLAttributes xattribs) throws XMLConfigurationException {
		reader.fileURL = xattribs.getString(XML_FILE_URL_ATTRIBUTE);
		reader.charset = xattribs.getString(XML_CHARSET_ATTRIBUTE, null);
		reader.mappingDefinition = xattribs.getStringEx(XML_MAPPING_ATTRIBUTE, RefResFlag.SPEC_CHARACTERS_OFF);
	}

	protected abstract TreeReaderParserProvider getTreeReaderParserProvider();

	protected SourceIterator createSourceIterator() {
		return new SourceIterator(getGraph().getContextURL(), getGraph().getDictionary(), getInputPort(0), fileURL);
	}

	@Override
	public ConfigurationStatus checkConfig(ConfigurationStatus status) {
		super.checkConfig(status);
		checkInputPorts(status, 0, 1);
		checkOutputPorts(status, 1, Integer.MAX_VALUE);
		try {
			parseMapping();
		} catch (JetelException e) {
			status.add(e.getMessage(), Severity.ERROR, this, Priority.NORMAL, XML_MAPPING_ATTRIBUTE);
		}
		return status;
	}

	/** Dictionary and port sources hold no encoding a parser could detect: they need a charset. */
	protected void disallowEmptyCharsetOnDictionaryAndPort(ConfigurationStatus status) {
		if (StringUtils.isEmpty(charset)) {
			for (String source : fileURL.split(Defaults.DEFAULT_PATH_SEPARATOR_REGEX)) {
				if (source.trim().startsWith("dict:") || source.trim().startsWith("port:")) {
					status.add("Charset must be set to read " + source.trim(), Severity.ERROR, this, Priority.NORMAL,
							XML_CHARSET_ATTRIBUTE);
				}
			}
		}
	}

	@Override
	public void init() throws ComponentNotReadyException {
		super.init();
		try {
			parseMapping();
		} catch (JetelException e) {
			throw new ComponentNotReadyException(this, e.getMessage(), e);
		}
		parserProvider = getTreeReaderParserProvider();
	}

	@Override
	protected Result execute() throws Exception {
		SourceIterator sources = createSourceIterator();
		InputAdapter inputAdapter = parserProvider.getInputAdapter();
		ValueHandler valueHandler = parserProvider.getValueHandler();
		boolean evaluatorPath = parserProvider.providesXPathEvaluator();
		XPathEvaluator evaluator = evaluatorPath ? parserProvider.getXPathEvaluator() : new DomXPathEvaluator();
		while (runIt && sources.hasNext()) {
			Object source = sources.next();
			try {
				Object input = inputAdapter.adapt(source);
				Object tree = evaluatorPath ? input : parseTree(parserProvider.getTreeStreamParser(), input);
				process(mapping, tree, evaluator, valueHandler);
			} finally {
				if (source instanceof Closeable) {
					((Closeable) source).close();
				}
			}
		}
		broadcastEOF();
		return runIt ? Result.FINISHED_OK : Result.ABORTED;
	}

	/** The stream path: the parser's events built into a DOM document. */
	private static Object parseTree(TreeStreamParser parser, Object input) throws JetelException {
		try {
			TransformerHandler builder = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
			DOMResult result = new DOMResult();
			builder.setResult(result);
			parser.setContentHandler(builder);
			parser.parse(input);
			return result.getNode();
		} catch (TransformerConfigurationException e) {
			throw new JetelException("Cannot build the tree", e);
		}
	}

	private void process(MappingContext context, Object node, XPathEvaluator evaluator, ValueHandler valueHandler)
			throws JetelException, IOException, InterruptedException {
		for (Object selected : evaluator.evaluateNodeset(context.xpath, node)) {
			if (!runIt) {
				return;
			}
			if (context.outPort >= 0) {
				DataRecord record = outRecords.get(context.outPort);
				record.reset();
				for (DataField field : record) {
					String name = field.getMetadata().getName();
					String xpath = context.fields.containsKey(name) ? context.fields.get(name) : name;
					Object value = evaluator.evaluatePath(xpath, selected, field instanceof ListDataField);
					if (value != null) {
						valueHandler.storeValueToField(value, field);
					}
				}
				writeRecord(context.outPort, record);
			}
			for (MappingContext child : context.children) {
				process(child, selected, evaluator, valueHandler);
			}
		}
	}

	private void parseMapping() throws JetelException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(mappingDefinition))).getDocumentElement();
		} catch (Exception e) {
			throw new JetelException("Invalid mapping: " + e.getMessage(), e);
		}
		mapping = parseContext(root);
	}

	private MappingContext parseContext(Element element) throws JetelException {
		if (!"Context".equals(element.getNodeName()) || !element.hasAttribute("xpath")) {
			throw new JetelException("Invalid mapping: a Context element with an xpath expected, found " + element.getNodeName());
		}
		MappingContext context = new MappingContext(element.getAttribute("xpath"));
		if (element.hasAttribute("outPort")) {
			context.outPort = Integer.parseInt(element.getAttribute("outPort").trim());
			OutputPort port = getOutputPort(context.outPort);
			if (port == null) {
				throw new JetelException("Invalid mapping: output port " + context.outPort + " is not connected");
			}
			DataRecord record = DataRecordFactory.newRecord(port.getMetadata());
			record.init();
			outRecords.put(context.outPort, record);
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}
			Element child = (Element) children.item(i);
			if ("Mapping".equals(child.getNodeName())) {
				// In this stub a Mapping names its target field with the field attribute. The
				// engine's tree readers name it with cloverField.
				String field = child.getAttribute("field");
				if (context.outPort < 0 || !outRecords.get(context.outPort).hasField(field)) {
					throw new JetelException("Invalid mapping: field " + field + " is not in the output of context " + context.xpath);
				}
				context.fields.put(field, child.getAttribute("xpath"));
			} else {
				context.children.add(parseContext(child));
			}
		}
		return context;
	}

	private static class MappingContext {
		final String xpath;
		int outPort = -1;
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		final List<MappingContext> children = new ArrayList<MappingContext>();

		MappingContext(String xpath) {
			this.xpath = xpath;
		}
	}

	/** Paths over a DOM document with javax.xml.xpath: nodes selected, values as nodes. */
	private static class DomXPathEvaluator implements XPathEvaluator {

		private final Map<String, XPathExpression> expressions = new HashMap<String, XPathExpression>();

		private NodeList select(String xpath, Object context) throws JetelException {
			try {
				XPathExpression expression = expressions.get(xpath);
				if (expression == null) {
					expression = XPathFactory.newInstance().newXPath().compile(xpath);
					expressions.put(xpath, expression);
				}
				return (NodeList) expression.evaluate(context, XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				throw new JetelException("Cannot evaluate path " + xpath, e);
			}
		}

		@Override
		public List<Object> evaluateNodeset(String xpath, Object context) throws JetelException {
			NodeList nodes = select(xpath, context);
			List<Object> result = new ArrayList<Object>(nodes.getLength());
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add(nodes.item(i));
			}
			return result;
		}

		@Override
		public Object evaluatePath(String xpath, Object context, boolean list) throws JetelException {
			List<Object> nodes = evaluateNodeset(xpath, context);
			return nodes.isEmpty() ? null : list ? nodes : nodes.get(0);
		}
	}
}
