// Stand-in of the engine (the host): string helpers the components call.
package org.jetel.util.string;

import java.util.Collection;

public class StringUtils {

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static String quote(CharSequence s) {
		return "\"" + s + "\"";
	}

	public static String toString(Object o, String nullValue) {
		return o == null ? nullValue : o.toString();
	}

	/** Splits a list of values separated by ';', ':' or '|'. */
	public static String[] split(String s) {
		return s.trim().split("\\s*[;:|]\\s*");
	}

	public static String join(Collection<?> values, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			sb.append(sb.length() > 0 ? delimiter : "").append(value);
		}
		return sb.toString();
	}
}
