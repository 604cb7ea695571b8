// Stand-in of the engine (the host): builds nodes by type from every components.properties on the class path.
package org.jetel.graph;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import org.jetel.exception.XMLConfigurationException;
import org.w3c.dom.Element;

public class ComponentFactory {

	/** The project's plug-in descriptor and the stand-in's own registry. */
	private static final String[] REGISTRIES = { "components.properties", "org/jetel/components.properties" };

	private static Properties registry;

	/**
	 * This stub maps component types to classes through components.properties files on the class
	 * path, where the engine takes its components from plug-in descriptors.
	 */
	private static synchronized Properties getRegistry() throws XMLConfigurationException {
		if (registry == null) {
			Properties all = new Properties();
			try {
				for (String name : REGISTRIES) {
					Enumeration<URL> resources = ComponentFactory.class.getClassLoader().getResources(name);
					while (resources.hasMoreElements()) {
						try (InputStream in = resources.nextElement().openStream()) {
							all.load(in);
						}
					}
				}
			} catch (IOException e) {
				throw new XMLConfigurationException("Cannot read the component registry", e);
			}
			registry = all;
		}
		return registry;
	}

	public static Node createComponent(TransformationGraph graph, String type, Element nodeXML) throws XMLConfigurationException {
		String className = getRegistry().getProperty(type);
		if (className == null) {
			throw new XMLConfigurationException("Unknown component type: " + type);
		}
		Method fromXML;
		try {
			fromXML = Class.forName(className.trim()).getMethod("fromXML", TransformationGraph.class, Element.class);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new XMLConfigurationException("Component type " + type + " (" + className + ") is not available in this build");
		} catch (NoSuchMethodException e) {
			throw new XMLConfigurationException("Component type " + type + " (" + className + ") has no fromXML");
		}
		try {
			return (Node) fromXML.invoke(null, graph, nodeXML);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof XMLConfigurationException) {
				throw (XMLConfigurationException) cause;
			}
			throw new XMLConfigurationException("Component " + nodeXML.getAttribute(Node.XML_ID_ATTRIBUTE) + " of type " + type + ": " + cause, cause);
		} catch (IllegalAccessException e) {
			throw new XMLConfigurationException("Cannot create component of type " + type, e);
		}
	}
}
