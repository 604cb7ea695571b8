// Stand-in of the engine (the host): replaces ${NAME} with graph parameters and decodes special characters.
package org.jetel.util.property;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PropertyRefResolver {

	private static final Pattern REFERENCE = Pattern.compile("\\$\\{(\\w+)\\}");
	private static final int MAX_DEPTH = 20;

	private final Properties properties;

	public PropertyRefResolver(Properties properties) {
		this.properties = properties;
	}

	public String resolveRef(String value) {
		return resolveRef(value, RefResFlag.ALL_REFERENCES);
	}

	public String resolveRef(String value, RefResFlag flag) {
		if (value == null || flag == RefResFlag.ALL_OFF) {
			return value;
		}
		// This stub only substitutes ${NAME} references from the given properties, whereas the
		// engine's resolver also evaluates CTL expressions written between backquotes in a
		// parameter value.
		for (int depth = 0; depth < MAX_DEPTH && value.contains("${"); depth++) {
			Matcher m = REFERENCE.matcher(value);
			StringBuffer sb = new StringBuffer();
			boolean changed = false;
			while (m.find()) {
				String replacement = properties == null ? null : properties.getProperty(m.group(1));
				changed |= replacement != null;
				m.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : m.group()));
			}
			m.appendTail(sb);
			value = sb.toString();
			if (!changed) {
				break;
			}
		}
		return flag == RefResFlag.ALL_REFERENCES ? decodeSpecialCharacters(value) : value;
	}

	/** Decodes \n, \r, \t and \\. */
	public static String decodeSpecialCharacters(String value) {
		if (value.indexOf('\\') < 0) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				switch (next) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case '\\': sb.append('\\'); break;
				default: sb.append(c).append(next);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
