package com.welvatec.cloveretl.component.xmlformatter.binding;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the Mapping complex type: nested FieldMapping and Mapping
 * elements and string attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mapping", propOrder = {
    "fieldMapping",
    "mapping"
})
public class MappingType {

    // propOrder requires all FieldMapping children to come before any nested Mapping children.
    @XmlElement(name = "FieldMapping")
    protected List<FieldMappingType> fieldMapping;
    @XmlElement(name = "Mapping")
    protected List<MappingType> mapping;
    // Attribute names default to the field names. Every attribute stays a raw string and is
    // validated only when XMLFormatterMapping is constructed.
    @XmlAttribute
    protected String elementName;
    @XmlAttribute
    protected String sourceName;
    // The four key attributes (inputKey, outputKey, parentKey, childKey) are tokenized with
    // KeyTokenizer, and an empty value means no key.
    @XmlAttribute
    protected String inputKey;
    @XmlAttribute
    protected String outputKey;
    // Expected values are "attributes" or "elements", in any letter case.
    @XmlAttribute
    protected String fieldsSerializationType;
    @XmlAttribute
    protected String parentKey;
    @XmlAttribute
    protected String childKey;
    @XmlAttribute
    protected String defaultValue;
    // Semicolon-separated list of prefix="value" entries, parsed by Namespace.
    @XmlAttribute
    protected String namespaces;
    @XmlAttribute
    protected String encoding;
    @XmlAttribute
    protected String charset;

    /**
     * Gets the live list of field mappings, creating it when missing.
     */
    public List<FieldMappingType> getFieldMappings() {
        // Created on demand so callers never get null. The returned list is the live field, so
        // changes to it alter this object.
        if (fieldMapping == null) {
            fieldMapping = new ArrayList<FieldMappingType>();
        }
        return this.fieldMapping;
    }

    /**
     * Gets the live list of nested mappings, creating it when missing.
     */
    public List<MappingType> getMappings() {
        // Same as getFieldMappings: never null, and returns the live list.
        if (mapping == null) {
            mapping = new ArrayList<MappingType>();
        }
        return this.mapping;
    }

    /**
     * Gets the value of the elementName property.
     */
    public String getElementName() {
        return elementName;
    }

    /**
     * Sets the value of the elementName property.
     */
    public void setElementName(String value) {
        this.elementName = value;
    }

    /**
     * Gets the value of the sourceName property.
     */
    public String getSourceName() {
        return sourceName;
    }

    /**
     * Sets the value of the sourceName property.
     */
    public void setSourceName(String value) {
        this.sourceName = value;
    }

    /**
     * Gets the value of the inputKey property.
     */
    public String getInputKey() {
        return inputKey;
    }

    /**
     * Sets the value of the inputKey property.
     */
    public void setInputKey(String value) {
        this.inputKey = value;
    }

    /**
     * Gets the value of the outputKey property.
     */
    public String getOutputKey() {
        return outputKey;
    }

    /**
     * Sets the value of the outputKey property.
     */
    public void setOutputKey(String value) {
        this.outputKey = value;
    }

    /**
     * Gets the value of the fieldsSerializationType property.
     */
    public String getFieldsSerializationType() {
        return fieldsSerializationType;
    }

    /**
     * Sets the value of the fieldsSerializationType property.
     */
    public void setFieldsSerializationType(String value) {
        this.fieldsSerializationType = value;
    }

    /**
     * Gets the value of the parentKey property.
     */
    public String getParentKey() {
        return parentKey;
    }

    /**
     * Sets the value of the parentKey property.
     */
    public void setParentKey(String value) {
        this.parentKey = value;
    }

    /**
     * Gets the value of the childKey property.
     */
    public String getChildKey() {
        return childKey;
    }

    /**
     * Sets the value of the childKey property.
     */
    public void setChildKey(String value) {
        this.childKey = value;
    }

    /**
     * Gets the value of the defaultValue property.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     */
    public void setDefaultValue(String value) {
        this.defaultValue = value;
    }

    /**
     * Gets the value of the namespaces property.
     */
    public String getNamespaces() {
        return namespaces;
    }

    /**
     * Sets the value of the namespaces property.
     */
    public void setNamespaces(String value) {
        this.namespaces = value;
    }

    /**
     * Gets the value of the encoding property.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the value of the encoding property.
     */
    public void setEncoding(String value) {
        this.encoding = value;
    }

    /**
     * Gets the value of the charset property.
     */
    public String getCharset() {
        return charset;
    }

    /**
     * Sets the value of the charset property.
     */
    public void setCharset(String value) {
        this.charset = value;
    }

}
