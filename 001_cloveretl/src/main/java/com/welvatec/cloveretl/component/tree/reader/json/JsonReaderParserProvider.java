/*
 * Supplies the tree reader with its JSON pieces: a streaming parser and an input adapter, both
 * built from the constructor's charset, and a value handler that decodes XML entities in extracted
 * values. No XPath evaluator is offered, so providesXPathEvaluator returns false and
 * getXPathEvaluator returns null.
 */
package com.welvatec.cloveretl.component.tree.reader.json;

import org.jetel.component.tree.reader.InputAdapter;
import org.jetel.component.tree.reader.ReadableByteChannelToSourceAdapter;
import org.jetel.component.tree.reader.TreeReaderParserProvider;
import org.jetel.component.tree.reader.TreeStreamParser;
import org.jetel.component.tree.reader.ValueHandler;
import org.jetel.component.tree.reader.XPathEvaluator;

public class JsonReaderParserProvider implements TreeReaderParserProvider {

	private String charset;

	public JsonReaderParserProvider(String charset) {
		this.charset = charset;
	}

	@Override
	public boolean providesTreeStreamParser() {
		return true;
	}

	@Override
	public TreeStreamParser getTreeStreamParser() {
		// Each call builds a new parser, so callers never share parser state.
		JsonTreeStreamParser parser = new JsonTreeStreamParser();
		parser.setCharset(charset);
		return parser;
	}

	@Override
	public ValueHandler getValueHandler() {
		// Values such as "&amp;" come out as "&".
		return new DecodingXmlValueHandler();
	}

	@Override
	public boolean providesXPathEvaluator() {
		return false;
	}

	@Override
	public XPathEvaluator getXPathEvaluator() {
		return null;
	}

	@Override
	public InputAdapter getInputAdapter() {
		// Built from the same charset that is handed to the stream parser.
		return new ReadableByteChannelToSourceAdapter(charset);
	}

}
