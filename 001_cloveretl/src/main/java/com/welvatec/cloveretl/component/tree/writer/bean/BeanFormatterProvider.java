package com.welvatec.cloveretl.component.tree.writer.bean;

import org.jetel.component.tree.writer.BaseTreeFormatterProvider;
import org.jetel.component.tree.writer.model.runtime.WritableMapping;
import org.jetel.data.formatter.Formatter;

/**
 * Formatter provider for BeanFormatter. Use a function of the BeanFormatterProvider for creating formatters
 * that are using bean mapping.
 */
public class BeanFormatterProvider extends BaseTreeFormatterProvider {

	public BeanFormatterProvider(WritableMapping mapping, int maxPortIndex) {
		super(mapping, maxPortIndex);
	}

	@Override
	public Formatter getNewFormatter() {
		// Each call returns a new formatter built over the same shared mapping.
		return new BeanFormatter(mapping, maxPortIndex);
	}
}
