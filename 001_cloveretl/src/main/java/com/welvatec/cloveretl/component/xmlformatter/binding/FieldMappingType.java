package com.welvatec.cloveretl.component.xmlformatter.binding;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the FieldMapping complex type with two string attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FieldMapping")
public class FieldMappingType {

    /**
     * With no explicit name, the attribute names are the field names: name and elementName.
     */
    @XmlAttribute
    protected String name;
    /**
     * Used only as the local part of a QName that has no namespace.
     */
    @XmlAttribute
    protected String elementName;

    /**
     * Gets the value of the name property.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     */
    public void setName(String value) {
        this.name = value;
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

}
