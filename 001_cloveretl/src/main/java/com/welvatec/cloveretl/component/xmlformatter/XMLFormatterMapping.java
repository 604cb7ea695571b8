/*
 * Turns an XML mapping definition into a tree of formatter mappings. parse unmarshals the text
 * with JAXB into MappingType binding objects. The protected constructor then copies each node's
 * attributes, tokenizing key strings into RecordKeyTokens, resolving the serialization type and
 * splitting the namespace list. It recurses into nested Mapping elements to build the children.
 * Afterwards the tree is plain mutable state read through getters and has-checks.
 */
package com.welvatec.cloveretl.component.xmlformatter;

import com.welvatec.cloveretl.component.xmlformatter.binding.FieldMappingType;
import com.welvatec.cloveretl.component.xmlformatter.binding.MappingType;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;

import org.jetel.exception.JetelException;
import org.jetel.util.JAXBContextProvider;
import org.jetel.util.key.KeyTokenizer;
import org.jetel.util.key.RecordKeyTokens;
import org.jetel.util.string.StringUtils;

public class XMLFormatterMapping {
	
	private final static String JAXB_PACKAGE = "com.welvatec.cloveretl.component.xmlformatter.binding";

	/**
	 * Accepted values of the fieldsSerializationType attribute, matched case-insensitively against
	 * the id, so "Elements" selects ELEMENTS.
	 */
	public enum FieldsSerializationType {
		ATTRIBUTES("attributes"),
		ELEMENTS("elements");

		private String id;

		FieldsSerializationType(String id) {
			this.id = id;
		}
		
		/**
		 * A null argument matches no constant, because equalsIgnoreCase returns false for null, so
		 * it ends in the exception.
		 */
		public static FieldsSerializationType valueOfIgnoreCase(String serializationType)
		throws JetelException {
			for (FieldsSerializationType type : FieldsSerializationType.values()) {
				if (type.id.equalsIgnoreCase(serializationType)) {
					return type;
				}
			}
			throw new JetelException("Unknown type of fields serialization: " + serializationType + ". Only 'attributes' and 'elements' are valid types.");
		}
	}

	/**
	 * Reads the whole definition from the string and returns JAXB failures as JetelException with
	 * the cause attached. A bad serialization type or namespace list in any nested mapping fails
	 * the whole parse.
	 */
	public static XMLFormatterMapping parse(String definition)
	throws JetelException {
		XMLFormatterMapping mapping;
		Reader reader = new StringReader(definition);
		try {
			Unmarshaller unmarshaller = JAXBContextProvider.getInstance()
					.getContext(JAXB_PACKAGE, XMLFormatterMapping.class.getClassLoader())
					.createUnmarshaller();
			// The root Mapping element is declared through ObjectFactory.createMapping, so
			// unmarshal yields a JAXBElement whose value is the MappingType; a ClassCastException
			// from any other root is not wrapped.
			MappingType jaxbObject = (MappingType) ((JAXBElement<?>) unmarshaller.unmarshal(reader)).getValue();
			mapping = new XMLFormatterMapping(jaxbObject);
		} catch (JAXBException e) {
			throw new JetelException("XMLWriterMapping error.", e);
		}
		return mapping;
	}
	
	/**
	 * Builds one node and, recursively, all nested mappings in document order; the binding lists
	 * are never null because MappingType creates them on first access.
	 */
	protected XMLFormatterMapping(MappingType mappingType)
	throws JetelException {
		// A missing elementName reaches QName as null, which throws IllegalArgumentException
		// rather than JetelException.
		elementName = new QName(mappingType.getElementName());
		sourceName = mappingType.getSourceName();
		// Null or empty key attributes leave the key fields null, which is what hasParentKey and
		// hasChildKey test.
		if (!StringUtils.isEmpty(mappingType.getInputKey())) {
			inputKey = KeyTokenizer.tokenizeRecordKey(mappingType.getInputKey());
		}
		if (!StringUtils.isEmpty(mappingType.getOutputKey())) {
			outputKey = KeyTokenizer.tokenizeRecordKey(mappingType.getOutputKey());
		}
		// Without the attribute the field keeps its ATTRIBUTES initializer, so
		// hasFieldsSerializationType is false only after setFieldsSerializationType(null).
		if (!StringUtils.isEmpty(mappingType.getFieldsSerializationType())) {
			fieldsSerializationType = FieldsSerializationType.valueOfIgnoreCase(mappingType.getFieldsSerializationType());
		}
		if (!StringUtils.isEmpty(mappingType.getParentKey())) {
			parentKey = KeyTokenizer.tokenizeRecordKey(mappingType.getParentKey());
		}
		if (!StringUtils.isEmpty(mappingType.getChildKey())) {
			childKey = KeyTokenizer.tokenizeRecordKey(mappingType.getChildKey());
		}
		// Stored as given: an empty defaultValue or encoding still makes hasDefaultValue and
		// hasEncoding true.
		defaultValue = mappingType.getDefaultValue();
		// Unlike the keys this has no emptiness guard: an absent attribute gives null, but an
		// empty one fails to parse and throws.
		namespaces = Namespace.parseNamespaces(mappingType.getNamespaces());
		encoding = mappingType.getEncoding();
		charset = mappingType.getCharset();
		
		fieldMappings = new ArrayList<FieldMappingInfo>();
		for (FieldMappingType fieldMappingType : mappingType.getFieldMappings()) {
			fieldMappings.add(new FieldMappingInfo(fieldMappingType));
		}
		
		children = new ArrayList<XMLFormatterMapping>();
		for (MappingType child : mappingType.getMappings()) {
			children.add(new XMLFormatterMapping(child));
		}
	}
	
	/**
	 * Returns the mapping's own list, so changes made by the caller alter this tree;
	 * getFieldMappings behaves the same way.
	 */
	public List<XMLFormatterMapping> getChildren() {
		return children;
	}
	
	public List<FieldMappingInfo> getFieldMappings() {
		return fieldMappings;
	}
	
	public QName getElementName() {
		return elementName;
	}
	
	public void setElementName(QName elementName) {
		this.elementName = elementName;
	}
	
	public String getSourceName() {
		return sourceName;
	}
	
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}
	
	public RecordKeyTokens getInputKey() {
		return inputKey;
	}
	
	public void setInputKey(RecordKeyTokens inputKey) {
		this.inputKey = inputKey;
	}
	
	public RecordKeyTokens getOutputKey() {
		return outputKey;
	}
	
	public void setOutputKey(RecordKeyTokens outputKey) {
		this.outputKey = outputKey;
	}
	
	public FieldsSerializationType getFieldsSerializationType() {
		return fieldsSerializationType;
	}

	public void setFieldsSerializationType(FieldsSerializationType fieldsSerializationType) {
		this.fieldsSerializationType = fieldsSerializationType;
	}

	public boolean hasFieldsSerializationType() {
		return fieldsSerializationType != null;
	}
	
	public RecordKeyTokens getParentKey() {
		return parentKey;
	}
	
	public void setParentKey(RecordKeyTokens parentKey) {
		this.parentKey = parentKey;
	}
	
	public boolean hasParentKey() {
		return (parentKey != null);
	}
	
	public RecordKeyTokens getChildKey() {
		return childKey;
	}
	
	public void setChildKey(RecordKeyTokens childKey) {
		this.childKey = childKey;
	}
	
	public boolean hasChildKey() {
		return (childKey != null);
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean hasDefaultValue() {
		return (defaultValue != null);
	}
	
	public Map<String, Namespace> getNamespaces() {
		return namespaces;
	}
	
	public void setNamespaces(Map<String, Namespace> namespaces) {
		this.namespaces = namespaces;
	}
	
	public boolean hasNamespaces() {
		return (namespaces != null);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	
	public boolean hasEncoding() {
		return (encoding != null);
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
	
	/**
	 * Treats null and empty alike, unlike the other has-checks, which test only for null.
	 */
	public boolean hasCharset() {
		return !StringUtils.isEmpty(charset);
	}

	/**
	 * One name and value pair parsed from the namespaces attribute.
	 */
	public static class Namespace {

		/**
		 * Name, '=', a quote, value, and a quote at the end; the two quotes may differ in kind.
		 * For a="urn:x", group 1 is a and group 3 is urn:x.
		 */
		private final static Pattern NAMESPACE_PATTERN = Pattern.compile("(.+)[=]([\"]|['])(.+)([\"]|['])$");

		private String name;
		private String value;
		
		/**
		 * Returns null for a null definition, otherwise a map keyed by value, so two names bound
		 * to one value keep only the last.
		 */
		public static Map<String, Namespace> parseNamespaces(String definition)
		throws JetelException {
			Map<String, Namespace> map = new HashMap<String, Namespace>();
			if (definition == null) {
				return null;
			}
			
			// Entries are not trimmed: for a="u1"; b="u2" the second name is " b" with its leading
			// space.
			for (String namespaceDefinition : definition.split(";")) {
				Matcher matcher = NAMESPACE_PATTERN.matcher(namespaceDefinition);
				// An entry without the name="value" form aborts the whole parse, and so does the
				// single empty entry that an empty definition splits into.
				if (!matcher.find()) {
					throw new JetelException("The namespace expression '" + namespaceDefinition + "' is not valid."); 
				}
				String name;
				String value;
				if (((name = matcher.group(1)) != null) && ((value = matcher.group(3)) != null)) {
					map.put(value, new Namespace(name, value));
				}
			}
			
			return map;
		}
		
		public Namespace(String name, String value) {
			this.name = name;
			this.value = value;
		}
		
		public String getName() {
			return name;
		}
		
		public String getValue() {
			return value;
		}

	}
	
	protected List<FieldMappingInfo> fieldMappings;
	protected QName elementName;
	protected String sourceName;
	protected RecordKeyTokens inputKey;
	protected RecordKeyTokens outputKey;
	protected FieldsSerializationType fieldsSerializationType = FieldsSerializationType.ATTRIBUTES;
	protected RecordKeyTokens parentKey;
	protected RecordKeyTokens childKey;
	protected String defaultValue;
	protected Map<String, Namespace> namespaces;
	protected String encoding;
	protected String charset;
	protected List<XMLFormatterMapping> children;
	
}
