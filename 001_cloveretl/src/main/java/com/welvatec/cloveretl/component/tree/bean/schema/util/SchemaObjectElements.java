/*
 * Groups the XML element names and attribute names for schema objects as string constants in one
 * final class that cannot be instantiated.
 */
package com.welvatec.cloveretl.component.tree.bean.schema.util;

/**
 * Names of possible XML elements and attributes for schema objects.
 * 
 */
public final class SchemaObjectElements {

	private SchemaObjectElements() {
	}

	/**
	 * The three element names for schema objects, maps and collections.
	 */
	public static final String SCHEMA_ELEMENT = "schema-object";
	public static final String SCHEMA_MAP_ELEMENT = "schema-map";
	public static final String SCHEMA_COLLECTION_ELEMENT = "schema-collection";

	public static final String TYPED_OBJECT_REF_ELEMENT = "typed-object-ref";
	public static final String TYPED_OBJECT_ELEMENT = "typed-object";

	/**
	 * Attribute names, separate from the element names above.
	 */
	public static final String NAME_ATTR = "name";
	public static final String TYPE_ATTR = "type";
	public static final String TYPE_REF_ATTR = "type-ref";
	public static final String ARRAY_ATTR = "array";

}
