// Stand-in of the engine (the host): parses a key "f1;f2(d)" into its fields and orders.
package org.jetel.util.key;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetel.exception.JetelException;

/**
 * Splits the key on ';', ':' or '|'; a field ascends unless marked d.
 */
public class KeyTokenizer {

	private static final Pattern KEY_FIELD = Pattern.compile("\\s*\\$?([\\w]+)\\s*(?:\\(\\s*([adAD])\\s*\\))?\\s*");

	public static RecordKeyTokens tokenizeRecordKey(String key) throws JetelException {
		if (key == null || key.trim().isEmpty()) {
			throw new JetelException("Key is empty");
		}
		RecordKeyTokens tokens = new RecordKeyTokens();
		for (String part : key.split("[;:|]")) {
			Matcher m = KEY_FIELD.matcher(part);
			if (!m.matches()) {
				throw new JetelException("Invalid key field: \"" + part + "\" in key \"" + key + "\"");
			}
			tokens.addKeyField(new RecordKeyTokens.KeyFieldTokens(m.group(1), m.group(2) == null || m.group(2).equalsIgnoreCase("a")));
		}
		return tokens;
	}
}
