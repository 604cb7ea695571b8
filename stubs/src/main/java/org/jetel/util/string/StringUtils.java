// Stand-in of the engine (the host): string helpers the components call.
package org.jetel.util.string;

import java.nio.CharBuffer;
import java.util.Collection;

import org.jetel.data.Defaults;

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
		return s.trim().split(Defaults.Component.KEY_FIELDS_DELIMITER_REGEX);
	}

	public static String join(Collection<?> values, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			sb.append(sb.length() > 0 ? delimiter : "").append(value);
		}
		return sb.toString();
	}

	/** Turns a name into a valid field name: characters other than letters, digits and '_' become '_'. */
	public static String normalizeName(String name) {
		String normalized = name.replaceAll("[^A-Za-z0-9_]", "_");
		return normalized.isEmpty() || Character.isDigit(normalized.charAt(0)) ? "_" + normalized : normalized;
	}

	/** Drops trailing white space from the buffer's content by lowering its limit. */
	public static void trimTrailing(CharBuffer buffer) {
		int end = buffer.limit();
		while (end > buffer.position() && Character.isWhitespace(buffer.get(end - 1))) {
			end--;
		}
		buffer.limit(end);
	}

	/**
	 * Cuts each word of the text (words are separated by anything but letters and digits) to its
	 * first length characters; the separators stay. The last word stays whole if keepLastWord is set,
	 * a word of digits if keepNumbers is set.
	 */
	public static CharSequence abbreviateString(CharSequence text, int length, boolean keepLastWord,
			boolean keepNumbers) {
		StringBuilder sb = new StringBuilder();
		String[] parts = text.toString().split("(?<=[^A-Za-z0-9])|(?=[^A-Za-z0-9])");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			boolean keep = (keepLastWord && i == parts.length - 1) || (keepNumbers && part.matches("[0-9]+"));
			sb.append(keep || part.length() <= length ? part : part.substring(0, length));
		}
		return sb;
	}
}
