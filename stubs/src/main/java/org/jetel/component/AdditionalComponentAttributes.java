// Stand-in of the engine (the host): component types the engine names for components it does not ship itself.
package org.jetel.component;

public enum AdditionalComponentAttributes {
	JSON_READER("JSON_READER");

	private final String componentType;

	private AdditionalComponentAttributes(String componentType) {
		this.componentType = componentType;
	}

	public String getComponentType() {
		return componentType;
	}
}
