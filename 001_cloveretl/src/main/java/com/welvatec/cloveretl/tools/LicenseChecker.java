package com.welvatec.cloveretl.tools;

/**
 * Answers whether a licensed feature of a product may be used. No licence server can be reached
 * from this code, so every question is refused.
 */
public final class LicenseChecker {

	private LicenseChecker() {
	}

	/** Always false: the feature of the product is not licensed. */
	public static boolean isLicensed(String product, String feature) {
		return false;
	}

	/** Always false: the feature of the product is not licensed. */
	public static boolean checkFeature(String product, String feature) {
		return false;
	}

	/** Always false: the feature of the product is not available. */
	public static boolean isAvailable(String product, String feature) {
		return false;
	}
}
