// Stand-in of the engine (the host): a node of the syntax tree of the transform-language subset.
package org.jetel.ctl;

import org.jetel.ctl.ASTnode.CLVFFunctionDeclaration;
import org.jetel.ctl.data.TLTypePrimitive;

public final class TLNode {

	enum Kind {
		// statements
		BLOCK, IF, RETURN, DECLARE, ASSIGN, COPY_ALL,
		// expressions
		LITERAL, VARIABLE, FIELD, FIELD_ALL, CALL, ISNULL, UNARY, BINARY
	}

	final Kind kind;
	final int line;
	final TLNode[] kids;
	/** LITERAL: the value; UNARY, BINARY: the operator. */
	Object value;
	/** VARIABLE, DECLARE: a global or a local slot; FIELD, FIELD_ALL: the record index. */
	int slot;
	boolean global;
	/** FIELD, FIELD_ALL: an output record. */
	boolean output;
	/** FIELD: the field name; VARIABLE, DECLARE, CALL: the name. */
	String name;
	/** VARIABLE, DECLARE: the declared type. */
	TLTypePrimitive type;
	/** CALL: the function called. */
	CLVFFunctionDeclaration function;

	TLNode(Kind kind, int line, TLNode... kids) {
		this.kind = kind;
		this.line = line;
		this.kids = kids;
	}
}
