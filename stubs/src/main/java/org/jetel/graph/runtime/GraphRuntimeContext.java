// Stand-in of the engine (the host): the settings a graph runs with.
package org.jetel.graph.runtime;

import java.net.URL;
import java.util.Properties;

public class GraphRuntimeContext {

	private URL contextURL;
	private final Properties additionalProperties = new Properties();

	public URL getContextURL() {
		return contextURL;
	}

	public void setContextURL(URL contextURL) {
		this.contextURL = contextURL;
	}

	public void addAdditionalProperty(String key, String value) {
		additionalProperties.setProperty(key, value);
	}

	public Properties getAdditionalProperties() {
		return additionalProperties;
	}
}
