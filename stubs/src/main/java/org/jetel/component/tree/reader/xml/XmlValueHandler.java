// Stand-in of the engine (the host): stores selected XML nodes or texts into fields as text.
package org.jetel.component.tree.reader.xml;

import java.util.Collections;

import org.jetel.component.tree.reader.ValueHandler;
import org.jetel.data.DataField;
import org.jetel.data.ListDataField;
import org.w3c.dom.Node;

public class XmlValueHandler implements ValueHandler {

	/** A list (the list path's value) fills a list field item by item; anything else is parsed by the field from its text. */
	@Override
	public void storeValueToField(Object value, DataField field) {
		if (field instanceof ListDataField) {
			ListDataField list = (ListDataField) field;
			list.clear();
			for (Object item : value instanceof Iterable ? (Iterable<?>) value : Collections.singletonList(value)) {
				list.addField().fromString(toString(item));
			}
		} else {
			field.fromString(toString(value));
		}
	}

	@Override
	public void storeValueToField(Object value, DataField field, boolean namespaceAware) {
		storeValueToField(value, field);
	}

	/** The text of a node, else the value's text. */
	protected String toString(Object o) {
		return o instanceof Node ? ((Node) o).getTextContent() : String.valueOf(o);
	}
}
