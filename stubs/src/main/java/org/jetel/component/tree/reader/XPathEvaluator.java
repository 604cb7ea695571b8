// Stand-in of the engine (the host): evaluates the mapping's paths over a source object.
package org.jetel.component.tree.reader;

import java.util.List;

import org.jetel.exception.JetelException;

public interface XPathEvaluator {

	/**
	 * The nodes xpath selects from context, in order. The context is the source object or a node
	 * this evaluator returned; each node returned is the context of the nested mappings.
	 */
	List<Object> evaluateNodeset(String xpath, Object context) throws JetelException;

	/** The value xpath selects from context for a field, as the value handler takes it; null when nothing is selected. */
	Object evaluatePath(String xpath, Object context, boolean list) throws JetelException;
}
