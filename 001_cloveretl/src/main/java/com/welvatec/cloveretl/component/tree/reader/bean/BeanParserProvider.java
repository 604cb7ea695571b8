/*
 * Supplies the tree-reader parts for reading Java objects: no stream parser, a BeanValueHandler, a
 * BeanXPathEvaluator with bean support switched on, and an adapter that passes input through
 * unchanged.
 */
package com.welvatec.cloveretl.component.tree.reader.bean;

import org.jetel.component.tree.reader.InputAdapter;
import org.jetel.component.tree.reader.TreeReaderParserProvider;
import org.jetel.component.tree.reader.TreeStreamParser;
import org.jetel.component.tree.reader.ValueHandler;
import org.jetel.component.tree.reader.XPathEvaluator;

public class BeanParserProvider implements TreeReaderParserProvider {

	public TreeStreamParser getTreeStreamParser() {
		return null;
	}

	/**
	 * Reports false to match the null returned by getTreeStreamParser.
	 */
	public boolean providesTreeStreamParser() {
		return false;
	}

	public ValueHandler getValueHandler() {
		return new BeanValueHandler();
	}

	public XPathEvaluator getXPathEvaluator() {
		BeanXPathEvaluator res = new BeanXPathEvaluator();
		res.setBeanSupport(true);
		return res;
	}

	public boolean providesXPathEvaluator() {
		return true;
	}

	public InputAdapter getInputAdapter() {
		return new IdentityInputAdapter();
	}

}
