package com.welvatec.cloveretl.component.tree.writer.bean;

import com.welvatec.cloveretl.component.tree.bean.schema.model.SchemaObject;

import org.jetel.component.tree.writer.BaseTreeFormatterProvider;
import org.jetel.component.tree.writer.TreeFormatter;
import org.jetel.component.tree.writer.model.runtime.WritableMapping;
import org.jetel.data.formatter.Formatter;

/**
 * Datastructure for sharing configuration needed for creating tree formatters.
 */
public class BeanSchemaFormatterProvider extends BaseTreeFormatterProvider {

	private SchemaObject schema;
	private ClassLoader classLoader;
	/**
	 * The resolver and bean factory are fixed at construction; only the schema and class loader
	 * can be replaced later.
	 */
	private ClassBinding resolver;
	private BeanFactory beanFactory;

	/**
	 * Creates new provider of tree formatter
	 * 
	 * @param mapping
	 * @param maxPortIndex 
	 * @param schema
	 * @param classLoader
	 * @param resolver
	 * @param beanFactory
	 */
	public BeanSchemaFormatterProvider(WritableMapping mapping, int maxPortIndex, SchemaObject schema, ClassLoader classLoader, ClassBinding resolver, BeanFactory beanFactory) {
		super(mapping, maxPortIndex);
		this.schema = schema;
		this.classLoader = classLoader;
		this.resolver = resolver;
		this.beanFactory = beanFactory;
	}

	public TreeFormatter createFormatter() {
		// Each formatter takes the field values current at this call, so setters affect only
		// formatters created afterwards.
		return new BeanSchemaFormatter(mapping, maxPortIndex, schema, classLoader, resolver, beanFactory);
	}

	/**
	 * @param classLoader the classLoader to set
	 */
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * @param schema the schema to set
	 */
	public void setSchema(SchemaObject schema) {
		this.schema = schema;
	}

	@Override
	public Formatter getNewFormatter() {
		// Delegates so that both entry points build identical formatters.
		return createFormatter();
	}
}
