/*
 * Lets JXPath treat an Iterator object as a collection by wrapping it in an IteratorPointer; for
 * any other object both methods return null, so JXPath can try its other factories.
 */
package com.welvatec.cloveretl.component.tree.reader.bean;

import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.model.NodePointer;
import org.apache.commons.jxpath.ri.model.NodePointerFactory;

public class IteratorPointerFactory implements NodePointerFactory {

	public NodePointer createNodePointer(QName name, Object bean, Locale locale) {
		Iterator<?> iterator = toIterator(bean);
		return iterator != null ? new IteratorPointer(iterator, locale) : null;
	}

	public NodePointer createNodePointer(NodePointer parent, QName nodeName, Object bean) {
		Iterator<?> iterator = toIterator(bean);
		return iterator != null ? new IteratorPointer(parent, iterator) : null;
	}

	protected Iterator<?> toIterator(Object bean) {
		if (bean instanceof Iterator) {
			return (Iterator<?>) bean;
		}
		return null;
	}

	public int getOrder() {
		// JXPath tries factories in ascending order of this value.
		return 20;
	}

}
