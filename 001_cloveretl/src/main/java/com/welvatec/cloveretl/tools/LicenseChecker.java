package com.welvatec.cloveretl.tools;

/**
 * Licence checks of the components. No licence can be had or verified here, so every check refuses.
 */
public class LicenseChecker {

	/**
	 * Whether the feature of the product is licensed and available: never.
	 */
	public static boolean isAvailable(String product, String feature) {
		return false;
	}
}
