// Stand-in of the engine (the host): shares one JAXB context per context path and class loader.
package org.jetel.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Caches one JAXB context per context path and class loader identity, under a lock.
 */
public class JAXBContextProvider {

	private static final JAXBContextProvider INSTANCE = new JAXBContextProvider();

	private final Map<String, JAXBContext> contexts = new HashMap<String, JAXBContext>();

	public static JAXBContextProvider getInstance() {
		return INSTANCE;
	}

	public synchronized JAXBContext getContext(String contextPath, ClassLoader classLoader) throws JAXBException {
		String key = contextPath + '@' + System.identityHashCode(classLoader);
		JAXBContext context = contexts.get(key);
		if (context == null) {
			context = JAXBContext.newInstance(contextPath, classLoader);
			contexts.put(key, context);
		}
		return context;
	}
}
