/*
 * Checks that XMLFormatterMapping.parse turns a definition string into a tree of mappings, reading
 * keys, namespaces, serialization type and field mappings for each element, and that malformed
 * definitions end in JetelException.
 */
package com.welvatec.cloveretl.component.xmlformatter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvatec.cloveretl.component.xmlformatter.XMLFormatterMapping.FieldsSerializationType;

import org.jetel.exception.JetelException;
import org.junit.Test;

public class XMLFormatterMappingTest {

	@Test
	public void nestedDefinitionBecomesTreeOfMappings() throws Exception {
		// Keys are split on ';', and namespaces holds prefix='uri' pairs split on ';' with either
		// quote; the child sets no fieldsSerializationType, namespaces or charset, so the asserts
		// below show what it gets by default.
		XMLFormatterMapping mapping = XMLFormatterMapping.parse("<Mapping elementName=\"customer\" sourceName=\"0\""
				+ " outputKey=\"id;region\" fieldsSerializationType=\"Elements\" namespaces=\"p='urn:p';q=&quot;urn:q&quot;\">"
				+ "<FieldMapping name=\"name\" elementName=\"fullName\"/>"
				+ "<Mapping elementName=\"order\" sourceName=\"1\" parentKey=\"id\" childKey=\"customer(d)\" defaultValue=\"\">"
				+ "<FieldMapping name=\"no\" elementName=\"number\"/></Mapping></Mapping>");

		assertEquals("customer", mapping.getElementName().getLocalPart());
		assertEquals("0", mapping.getSourceName());
		assertArrayEquals(new String[] { "id", "region" }, mapping.getOutputKey().getKeyFieldNames());
		assertEquals(FieldsSerializationType.ELEMENTS, mapping.getFieldsSerializationType());
		// The namespace map is keyed by URI, with the prefix as the entry's name.
		assertEquals("p", mapping.getNamespaces().get("urn:p").getName());
		assertEquals("q", mapping.getNamespaces().get("urn:q").getName());
		assertEquals("fullName", mapping.getFieldMappings().get(0).getQName().getLocalPart());
		assertFalse(mapping.hasParentKey());
		assertFalse(mapping.hasCharset());

		XMLFormatterMapping order = mapping.getChildren().get(0);
		assertEquals("order", order.getElementName().getLocalPart());
		assertArrayEquals(new String[] { "id" }, order.getParentKey().getKeyFieldNames());
		// The "(d)" suffix on a child key field turns its ordering flag to false.
		assertFalse(order.getChildKey().getKeyOrderings()[0]);
		assertEquals(FieldsSerializationType.ATTRIBUTES, order.getFieldsSerializationType());
		assertTrue(order.hasDefaultValue());
		// Without a namespaces attribute the child gets null, not an empty map, and does not take
		// over the parent's namespaces.
		assertNull(order.getNamespaces());
		assertEquals("no", order.getFieldMappings().get(0).getName());
		assertTrue(order.getChildren().isEmpty());
	}

	@Test
	public void brokenDefinitionsFail() {
		// The cases are a wrong root element, an unclosed element, an unknown serialization type
		// and a namespace URI without quotes.
		for (String definition : new String[] { "<Other elementName='a'/>", "<Mapping elementName='a'>",
				"<Mapping elementName='a' fieldsSerializationType='text'/>", "<Mapping elementName='a' namespaces='p=urn'/>" }) {
			try {
				XMLFormatterMapping.parse(definition);
				// The AssertionError from fail is not a JetelException, so a definition that
				// parses fails the test under its own text.
				fail(definition);
			} catch (JetelException e) {
				// expected
			}
		}
	}
}
