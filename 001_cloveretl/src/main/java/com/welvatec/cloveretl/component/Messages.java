package com.welvatec.cloveretl.component;

import java.util.ResourceBundle;

/**
 * Texts of the components in this package, read from messages.properties beside this class.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.welvatec.cloveretl.component.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		return RESOURCE_BUNDLE.getString(key);
	}
}
