package com.welvatec.cloveretl.component.tree.writer.json;

import org.jetel.component.tree.writer.BaseTreeFormatterProvider;
import org.jetel.component.tree.writer.TreeFormatter;
import org.jetel.component.tree.writer.model.runtime.WritableMapping;
import org.jetel.data.formatter.Formatter;

/**
 * Json-specific implementation of tree formatter provider. Holds a references to all objects
 * necessary for creating a instance of tree formatter that produces JSON.
 */
public class JsonFormatterProvider extends BaseTreeFormatterProvider {

	/**
	 * Root element and pretty printing are fixed at construction and shared by every formatter
	 * this provider creates.
	 */
	private String rootElement;
	private boolean prettyPrint;
	
	/**
	 * 
	 * @param mapping
	 * @param maxPortIndex 
	 * @param rootElement
	 * @param prettyPrint
	 */
	public JsonFormatterProvider(WritableMapping mapping, int maxPortIndex, String rootElement, boolean prettyPrint) {
		super(mapping, maxPortIndex);
		this.rootElement = rootElement;
		this.prettyPrint = prettyPrint;
	}

	public TreeFormatter createFormatter() {
		return new JsonFormatter(mapping, maxPortIndex, rootElement, prettyPrint);
	}

	@Override
	public Formatter getNewFormatter() {
		// Delegates so that both entry points produce identically configured JSON formatters.
		return createFormatter();
	}
}
