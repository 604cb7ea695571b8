/*
 * Holds one field-to-element pairing copied from a FieldMappingType binding object.
 */
package com.welvatec.cloveretl.component.xmlformatter;

import com.welvatec.cloveretl.component.xmlformatter.binding.FieldMappingType;

import javax.xml.namespace.QName;

public class FieldMappingInfo {

	FieldMappingInfo(FieldMappingType fieldMappingType) {
		name = fieldMappingType.getName();
		// The one-argument QName has no namespace, and a null element name makes it throw
		// IllegalArgumentException.
		qName = new QName(fieldMappingType.getElementName());
	}

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public QName getQName() {
		return qName;
	}
	
	public void setQName(QName elementName) {
		this.qName = elementName;
	}
	
	protected String name;
	protected QName qName;
	
}
