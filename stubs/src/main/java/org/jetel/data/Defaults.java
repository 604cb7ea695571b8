// Stand-in of the engine (the host): engine-wide default settings.
package org.jetel.data;

/**
 * These settings are fixed constants in this stub, unlike the engine's Defaults, which fills them
 * from its configuration properties when the engine is initialised.
 */
public class Defaults {

	public static final String DEFAULT_PATH_SEPARATOR_REGEX = "[;\\n]";

	public static class Record {
		public static final int RECORD_INITIAL_SIZE = 1024;
		public static final int RECORD_LIMIT_SIZE = 32 * 1024 * 1024;
	}

	public static class Component {
		public static final String KEY_FIELDS_DELIMITER_REGEX = "\\s*[;:|]\\s*";
	}

	public static class DataParser {
		public static final String DEFAULT_CHARSET_DECODER = "UTF-8";
	}
}
