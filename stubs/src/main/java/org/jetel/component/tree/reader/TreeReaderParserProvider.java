// Stand-in of the engine (the host): what a tree reader needs from its format: a parser or an evaluator, a value handler, an input adapter.
package org.jetel.component.tree.reader;

public interface TreeReaderParserProvider {

	boolean providesTreeStreamParser();

	TreeStreamParser getTreeStreamParser();

	boolean providesXPathEvaluator();

	XPathEvaluator getXPathEvaluator();

	ValueHandler getValueHandler();

	InputAdapter getInputAdapter();
}
