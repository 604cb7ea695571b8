package com.welvatec.cloveretl.component.xmlformatter.binding;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Factory methods for the JAXB representation of the mapping definition.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Name of the root element, Mapping in the empty namespace. XMLFormatterMapping.parse casts
     * the unmarshalled result of this element to JAXBElement<MappingType>.
     */
    private final static QName MAPPING_QNAME = new QName("", "Mapping");

    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link MappingType }
     * 
     */
    public MappingType createMappingType() {
        return new MappingType();
    }

    /**
     * Create an instance of {@link FieldMappingType }
     * 
     */
    public FieldMappingType createFieldMappingType() {
        return new FieldMappingType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MappingType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "Mapping")
    public JAXBElement<MappingType> createMapping(MappingType value) {
        // A null scope makes this a global element declaration, usable as the document root.
        return new JAXBElement<MappingType>(MAPPING_QNAME, MappingType.class, null, value);
    }

}
