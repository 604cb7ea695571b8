package com.welvatec.cloveretl.component.tree.reader.bean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.jxpath.JXPathIntrospector;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.jxpath.ri.JXPathContextReferenceImpl;
import org.jetel.component.tree.reader.XPathEvaluator;
import org.jetel.exception.JetelException;

/**
 * Evaluates the mapping's paths over a Java object graph with JXPath: bean properties, collections,
 * arrays, maps and (with bean support) iterators and map entries.
 * <p>
 * Nodes come back as JXPath pointers, so nested paths can still step to the parents. Values come
 * back raw, as the object holds them: a path to a collection or an array property gives the whole
 * collection or array, not its first item.
 */
public class BeanXPathEvaluator implements XPathEvaluator {

	private static boolean beanSupportRegistered;

	private JXPathContext rootContext;

	/**
	 * Bean support lets paths walk iterators (through IteratorPointerFactory) and the entries of
	 * maps (the "entry" property of MapEntryPropertyHandler). They are registered with JXPath once
	 * per class loader, as JXPath keeps them globally.
	 */
	public void setBeanSupport(boolean beanSupport) {
		if (beanSupport) {
			registerBeanSupport();
		}
	}

	private static synchronized void registerBeanSupport() {
		if (!beanSupportRegistered) {
			JXPathContextReferenceImpl.addNodePointerFactory(new IteratorPointerFactory());
			JXPathIntrospector.registerDynamicClass(Map.class, MapEntryPropertyHandler.class);
			beanSupportRegistered = true;
		}
	}

	/**
	 * A context that is no pointer of this evaluator is a new source object: it becomes the root of
	 * the paths evaluated after it.
	 */
	private JXPathContext getContext(Object context) {
		if (context instanceof Pointer && rootContext != null) {
			return rootContext.getRelativeContext((Pointer) context);
		}
		rootContext = JXPathContext.newContext(context);
		// A property the object does not have selects nothing instead of failing.
		rootContext.setLenient(true);
		return rootContext;
	}

	@Override
	public List<Object> evaluateNodeset(String xpath, Object context) throws JetelException {
		List<Object> nodes = new ArrayList<Object>();
		try {
			for (Iterator<?> it = getContext(context).iteratePointers(xpath); it.hasNext();) {
				// The iterator may move the pointer it returned before: each is kept as a copy.
				nodes.add(((Pointer) it.next()).clone());
			}
		} catch (JXPathException e) {
			throw new JetelException("Cannot evaluate path " + xpath, e);
		}
		return nodes;
	}

	/**
	 * The raw value of the first node selected. For a list field whose path selects no collection or
	 * array, the values of all the nodes selected, as a list.
	 */
	@Override
	public Object evaluatePath(String xpath, Object context, boolean list) throws JetelException {
		try {
			JXPathContext jxpath = getContext(context);
			Object value = jxpath.getValue(xpath);
			if (list && value != null && !(value instanceof Collection) && !value.getClass().isArray()) {
				return jxpath.selectNodes(xpath);
			}
			return value;
		} catch (JXPathException e) {
			throw new JetelException("Cannot evaluate path " + xpath, e);
		}
	}
}
