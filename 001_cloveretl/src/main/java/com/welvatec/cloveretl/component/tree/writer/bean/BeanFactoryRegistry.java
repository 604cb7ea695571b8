package com.welvatec.cloveretl.component.tree.writer.bean;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.jetel.exception.JetelException;

/**
 * One of the implementation of the BeanFactory. BeanFactoryRegistry is a class that implements rules for creation
 * of bean for various types. If a type is not supported, Class#newInstance method is used to create a new object.
 */
public class BeanFactoryRegistry implements BeanFactory {

	/**
	 * Keys match by exact class only, so a factory registered for a supertype is not used for its
	 * subclasses.
	 */
	private Map<Class<?>, BeanFactory> factories = new HashMap<Class<?>, BeanFactory>();

	/**
	 * Registers specified factory for specified class.
	 * 
	 * @param clazz
	 * @param factory
	 */
	public void register(Class<?> clazz, BeanFactory factory) {
		// A second registration for the same class replaces the first.
		factories.put(clazz, factory);
	}

	/**
	 * Loads bindings for BeanFactory classes from properties.
	 * Each entry consists of a classname of object for which the factory should be used as the key and
	 * name of static factory method for the class as the value.
	 * Name of factory method is form <package.classname>#methodName which points to a class and its static method
	 * that has no parameters or a Class typed parameter which identifies type of newly created object.
	 * 
	 * @param reader
	 * @param loader
	 * @throws JetelException
	 */
	public void loadBindings(Reader reader, ClassLoader loader) throws JetelException {
		Properties properties = new Properties();

		try {
			properties.load(reader);
		} catch (IOException ex) {
			throw new JetelException("Error while loading binding.", ex);
		}

		for (Map.Entry entry : properties.entrySet()) {
			String factoryName = String.valueOf(entry.getValue());
			try {
				// Entries registered before a failing entry stay registered. The factory method is
				// only resolved on first use, so a bad method name surfaces later, from
				// instantiate.
				register(Class.forName(String.valueOf(entry.getKey()), true, loader), new DynamicBeanFactory(factoryName, loader));
			} catch (ClassNotFoundException ex) {
				throw new JetelException("Error while loading factory : " + factoryName, ex);
			}
		}
	}

	@Override
	public boolean canInstantiate(Class<?> clazz) {
		return isConcreteClass(clazz) || factories.containsKey(clazz);
	}

	/*
	 * Returns true, if a class is neither an interface nor abstract and has a public no-argument constructor.
	 */
	private boolean isConcreteClass(Class<?> clazz) {
		// class is interface
		if (clazz.isInterface()) {
			return false;
		}

		// class is abstract
		if (Modifier.isAbstract(clazz.getModifiers())) {
			return false;
		}

		// no-argument constructor is missing
		try {
			// getConstructor only finds a public constructor, so a class with just a non-public
			// no-argument constructor counts as not instantiable.
			return clazz.getConstructor() != null;
		} catch (NoSuchMethodException ex) {
			return false;
		}
	}

	@Override
	public Object instantiate(Class<?> clazz) throws IllegalAccessException, InstantiationException {
		BeanFactory factory = factories.get(clazz);

		// A registered factory takes precedence over the array and reflective paths below.
		if (factory != null) {
			return factory.instantiate(clazz);
		}
		
		if (clazz.isArray()) {
			// Arrays start empty, with length 0.
			return Array.newInstance(clazz.getComponentType(), 0);
		}

		return clazz.newInstance();
	}
}
