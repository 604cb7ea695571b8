package com.welvatec.cloveretl.component.tree.writer.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.jetel.util.ExceptionUtils;

/**
 * One of the implementations of BeanFactory. DynamicBeanFactory relies on a dynamic static method taking either
 * no parameters or a Class typed parameter.
 */
public class DynamicBeanFactory implements BeanFactory {

	public static final String DEFAULT_FACTORY_METHOD = "create";
	private String factoryName;
	private ClassLoader classLoader;
	/**
	 * Resolved lazily on the first instantiate call and then cached for all later calls.
	 */
	private Method factoryMethod;

	/**
	 * Creates new dynamic bean factory.
	 * 
	 * @param factoryName name of a factory method. The format of factoryName property is <package.classname>#methodName.
	 * Typical example could be com.foo.EntityProvider#createOrder
	 * 
	 * @param classLoader class loader for resolving of a factory method class
	 */
	public DynamicBeanFactory(String factoryName, ClassLoader classLoader) {
		this.factoryName = factoryName;
		this.classLoader = classLoader;
	}

	@Override
	public boolean canInstantiate(Class<?> clazz) {
		// The registry answers canInstantiate from its own map and never asks the factories it
		// holds.
		throw new UnsupportedOperationException("Can Instantiate is not supported for dyn bean factory.");
	}

	@Override
	public Object instantiate(Class<?> clazz) throws IllegalAccessException, InstantiationException {
		if (factoryMethod == null) {
			resolveFactoryMethod();
		}

		// Resolution only accepts zero parameters or a single Class parameter, and the
		// one-parameter form receives the requested type.
		switch (factoryMethod.getParameterTypes().length) {
			case 0:
				try {
					return factoryMethod.invoke(null);
				} catch (InvocationTargetException ex) {
					// Only the cause's message is kept; the InvocationTargetException is not
					// chained.
					throw new InstantiationException("Error while trying to create " + factoryName + '\n' + "Root cause:.\n"
							+ ExceptionUtils.getMessage(ex));
				}
			case 1:
				try {
					return factoryMethod.invoke(null, clazz);
				} catch (InvocationTargetException ex) {
					throw new InstantiationException("Error while trying to create " + factoryName + '\n' + "Root cause:.\n"
							+ ExceptionUtils.getMessage(ex));
				}
			default:
				throw new IllegalAccessException("No suitable method found.");
		}
	}

	/**
	 * Resolves a dynamic method for instantiating of beans.
	 * 
	 * @throws InstantiationException
	 */
	private void resolveFactoryMethod() throws InstantiationException {
		String factoryClassName;
		String factoryMethodName;

		// Requires '#' after at least one character; a name starting with '#' is used whole as the
		// class name with method create. For "com.foo.EntityProvider#createOrder", the class is
		// com.foo.EntityProvider and the method is createOrder.
		if (factoryName.indexOf('#') > 0) {
			String[] chunks = factoryName.split("#");
			factoryClassName = chunks[0];
			factoryMethodName = chunks[1];
		} else {
			factoryClassName = factoryName;
			factoryMethodName = DEFAULT_FACTORY_METHOD;
		}

		try {
			Class<?> factoryClass = Class.forName(factoryClassName, true, classLoader);

			// Declared methods include non-public ones but not inherited ones. The first static
			// match in the order returned wins, and a one-parameter overload of any other type is
			// skipped.
			for (Method method : factoryClass.getDeclaredMethods()) {
				if (method.getName().equals(factoryMethodName) && Modifier.isStatic(method.getModifiers())) {
					switch (method.getParameterTypes().length) {
						case 0:
							factoryMethod = method;
							return;
						case 1:
							if (method.getParameterTypes()[0].equals(Class.class)) {
								factoryMethod = method;
								return;
							}
							break;
						default :
					}
				}
			}
			throw new InstantiationException("Error while trying to create " + factoryName + '\n'
					+ "No static method " + factoryMethodName + " without parameters or with one Class parameter found.");
		} catch (ClassNotFoundException ex) {
			throw new InstantiationException("Error while trying to create " + factoryName + '\n' + "Root cause:.\n"
					+ ExceptionUtils.getMessage(ex));
		}
	}
}
