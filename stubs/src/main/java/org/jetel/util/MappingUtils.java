// Stand-in of the engine (the host): reads a simple field mapping.
package org.jetel.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetel.exception.ComponentNotReadyException;

public class MappingUtils {

	/**
	 * Reads "target:=source;..." (';' or line breaks between the pairs, an optional '$' before a name)
	 * into a map from each source to its target; an empty string gives an empty map.
	 */
	public static Map<String, String> parseMappingString(String mapping) throws ComponentNotReadyException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String statement : mapping.split("[;\\r\\n]+")) {
			if (statement.trim().isEmpty()) {
				continue;
			}
			int assign = statement.indexOf(":=");
			if (assign < 0) {
				throw new ComponentNotReadyException("Invalid mapping, ':=' expected: " + statement.trim());
			}
			result.put(name(statement.substring(assign + 2)), name(statement.substring(0, assign)));
		}
		return result;
	}

	private static String name(String s) {
		s = s.trim();
		return s.startsWith("$") ? s.substring(1) : s;
	}
}
