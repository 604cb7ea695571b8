package com.welvatec.cloveretl.component.tree.bean.schema.util;

import com.welvatec.cloveretl.component.tree.bean.schema.model.BaseSchemaObjectVisitor;
import com.welvatec.cloveretl.component.tree.bean.schema.model.TypedObjectRef;

/**
 * Visitor that clears (removes) all the children from the typed objects.
 * 
 * 
 */
public class TypedObjectClearingVisitor extends BaseSchemaObjectVisitor {

	@Override
	public void visit(TypedObjectRef ref) {
		// A reference with no typed object is skipped rather than dereferenced as null.
		if (ref.getTypedObject() != null) {
			ref.getTypedObject().clearChildren();
		}
	}

}
