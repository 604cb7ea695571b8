// Stand-in of the engine (the host): makes any text a valid XML element name and back.
package org.jetel.util.string;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagName {

	private static final Pattern ENCODED = Pattern.compile("_x([0-9A-F]{4})_");

	/**
	 * Each character other than an ASCII letter, '_' or (past the first place) a digit, '-' or '.'
	 * becomes _xHHHH_, its UTF-16 code in hex, and so does the '_' of a text that would decode:
	 * "my key" gives "my_x0020_key".
	 */
	public static String encode(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 8);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean valid = c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_'
					|| i > 0 && (c >= '0' && c <= '9' || c == '-' || c == '.');
			if (!valid || c == '_' && ENCODED.matcher(name).region(i, name.length()).lookingAt()) {
				sb.append(String.format("_x%04X_", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reverses encode. */
	public static String decode(String name) {
		Matcher m = ENCODED.matcher(name);
		StringBuffer sb = new StringBuffer(name.length());
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(sb).toString();
	}
}
