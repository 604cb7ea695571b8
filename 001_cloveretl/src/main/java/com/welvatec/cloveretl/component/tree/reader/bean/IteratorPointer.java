/*
 * Lets JXPath walk a forward-only Iterator as if it were an indexed collection. setIndex pulls
 * elements lazily, keeping the latest in current and the count taken in position. Lookups on a
 * selected element go through a child pointer built for current and cached until the next advance,
 * while the WHOLE_COLLECTION index stands for the iterator itself. Indices must be asked for in
 * non-decreasing order because taken elements are not kept.
 */
package com.welvatec.cloveretl.component.tree.reader.bean;

import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathIntrospector;
import org.apache.commons.jxpath.ri.QName;
import org.apache.commons.jxpath.ri.compiler.NodeTest;
import org.apache.commons.jxpath.ri.model.NodeIterator;
import org.apache.commons.jxpath.ri.model.NodePointer;

public class IteratorPointer extends NodePointer {

	private Iterator<?> iterator;
	private Object current;
	private NodePointer valuePointer;
	/**
	 * Number of elements taken from the iterator so far; the element at index position - 1 is held
	 * in current.
	 */
	private int position;

	public IteratorPointer(Iterator<?> iterator, Locale locale) {
		super(null, locale);
		this.iterator = iterator;
		position = 0;
	}

	public IteratorPointer(NodePointer parent, Iterator<?> iterator) {
		super(parent);
		this.iterator = iterator;
		this.position = 0;
	}

	/**
	 * The iterator has no name, so return null.
	 */
	public QName getName() {
		return null;
	}

	public boolean isCollection() {
		return true;
	}

	public Object getBaseValue() {
		return iterator;
	}

	public boolean isContainer() {
		return false;
	}

	/**
	 * The real size is unknown without consuming, so this is one more than the count taken while
	 * any remain: with two taken and more left it reports 3.
	 */
	public int getLength() {
		return iterator.hasNext() ? position + 1 : position;
	}

	public boolean isLeaf() {
		Object object = this.getNode();

		return object == null || JXPathIntrospector.getBeanInfo(object.getClass()).isAtomic();
	}

	public void setIndex(int index) {
		super.setIndex(index);
		if (index < position) {
			throw new IllegalArgumentException("IteratorPointer does not support going backwards index");
		}
		// Each step consumes one element: from position 0, setIndex(2) calls next three times,
		// leaving the third element in current and position at 3. Asking past the end lets the
		// iterator's NoSuchElementException escape.
		while (index >= position) {
			current = iterator.next();
			// The cached child pointer belonged to the previous element.
			valuePointer = null;
			position++;
		}
	}

	public Object getImmediateNode() {
		return index == WHOLE_COLLECTION ? iterator : current;
	}

	public NodePointer getValuePointer() {
		if (valuePointer == null) {
			if (index == WHOLE_COLLECTION) {
				valuePointer = this;
			} else {
				Object value = getImmediateNode();
				valuePointer = NodePointer.newChildNodePointer(this, getName(), value);
			}
		}
		return valuePointer;
	}

	public NodeIterator childIterator(NodeTest test, boolean reverse, NodePointer startWith) {
		if (index == WHOLE_COLLECTION) {
			return super.childIterator(test, reverse, startWith);
		} else {
			return getValuePointer().childIterator(test, reverse, startWith);
		}
	}

	public NodeIterator attributeIterator(QName qname) {
		if (index == WHOLE_COLLECTION) {
			return super.attributeIterator(qname);
		} else {
			return getValuePointer().attributeIterator(qname);
		}
	}

	public NodePointer createPath(JXPathContext context, Object value) {
		NodePointer ptr = this.createPath(context);
		ptr.setValue(value);
		return ptr;
	}

	public NodePointer createChild(JXPathContext context, QName qname, int index, Object object) {
		try {
			NodePointer ptr = (NodePointer) this.clone();
			ptr.setIndex(index);
			return ptr.createPath(context, object);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public NodePointer createChild(JXPathContext context, QName qname, int index) {
		try {
			NodePointer ptr = (NodePointer) this.clone();
			ptr.setIndex(index);
			return ptr.createPath(context);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	public void setValue(Object value) {
		throw new UnsupportedOperationException("Set Value no supported in Iterator");
	}

	public int compareChildNodePointers(NodePointer pointer1, NodePointer pointer2) {
		// Child pointers are ordered by their place in the iteration.
		return pointer1.getIndex() - pointer2.getIndex();
	}

	public String asPath() {
		StringBuilder buffer = new StringBuilder();
		NodePointer parent = this.getImmediateParentPointer();
		if (parent != null) {
			buffer.append(parent.asPath());
			if (parent.getIndex() != NodePointer.WHOLE_COLLECTION) {
				buffer.append("/.");
			}
			// XPath indices are 1-based, so stored index 0 prints as [1]; a root pointer at index
			// 0 gives "/.[1]".
			buffer.append("[").append(index + 1).append(']');
		} else {
			buffer.append("/.[").append(index + 1).append(']');
		}
		return buffer.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable throwable) throws T {
		throw (T) throwable;
	}

	private static final long serialVersionUID = 8620254915563256588L;
}
