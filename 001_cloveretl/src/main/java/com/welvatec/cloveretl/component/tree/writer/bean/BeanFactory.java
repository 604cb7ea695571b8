package com.welvatec.cloveretl.component.tree.writer.bean;

/**
 * Factory of a java beans creation. This factory should be called for each
 * newly generated object and should return a new instance of specified class.
 */
public interface BeanFactory {

	/**
	 * Returns true, if a class may be instantiated and remains consistent and
	 * valid with rules of writer That means it's a non-abstract class with no
	 * handling for a such type or factory supports such type.
	 * 
	 * @param clazz
	 * @return true if the class may be instantiated
	 */
	public boolean canInstantiate(Class<?> clazz);

	/**
	 * Creates a new instance of specified object.
	 * 
	 * @param clazz
	 *            type of newly created bean
	 * @return new instance of specified class
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public Object instantiate(Class<?> clazz) throws IllegalAccessException, InstantiationException;
}
