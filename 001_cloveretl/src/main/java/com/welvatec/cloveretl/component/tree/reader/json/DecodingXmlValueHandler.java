package com.welvatec.cloveretl.component.tree.reader.json;

import java.util.HashMap;
import java.util.Map;

import org.jetel.component.tree.reader.xml.XmlValueHandler;

public class DecodingXmlValueHandler extends XmlValueHandler {

	private static enum XmlEntity {

		QUOT(0x22), AMP(0x26), LT(0x3c), GT(0x3e), APOS(0x27);

		private XmlEntity(int i) {
			this.value = i;
		}

		public final int value;
	}

	private static final Map<String, Integer> entityValues;

	static {
		entityValues = new HashMap<String, Integer>(XmlEntity.values().length);
		for (XmlEntity entity : XmlEntity.values()) {
			// Keys are lower-case and lookup is case-sensitive, so "&amp;" decodes to '&' but
			// "&AMP;" stays as written.
			entityValues.put(entity.name().toLowerCase(), entity.value);
		}
	}

	private static int lookupEntity(String s) {
		Integer x = entityValues.get(s);
		return x != null ? x : -1;
	}

	/**
	 * Replaces character references and the predefined XML entities with the
	 * characters they stand for; unknown named entities are kept as they are.
	 */
	public static String decodeEntities(String s) {
		StringBuilder out = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			int cp = s.codePointAt(i);
			int cpLength = Character.charCount(cp);
			if (cp == '&') {
				// An '&' with no later ';' is copied as plain text; otherwise everything up to the
				// first ';' is the reference.
				int semicolon = s.indexOf(';', i + cpLength);
				if (semicolon != -1) {
					String entity = s.substring(i + 1, semicolon);
					int ec;
					// "&;" and "&#;" name nothing and are kept as they are
					if (entity.length() > 1 && entity.charAt(0) == '#') {
						char c2 = entity.charAt(1);
						// "&#x41;" parses hex 41 and "&#65;" decimal 65, both giving 'A'; digits
						// parseInt rejects throw NumberFormatException.
						if (c2 == 'x' || c2 == 'X')
							ec = Integer.parseInt(entity.substring(2), 16);
						else
							ec = Integer.parseInt(entity.substring(1));
					}
					else {
						ec = lookupEntity(entity);
					}
					// -1 marks an unknown name, which is written back unchanged.
					if (ec == -1) {
						out.append('&').append(entity).append(';');
					}
					else
						out.appendCodePoint(ec);
					i = semicolon + 1;
					continue;
				}
			}
			out.appendCodePoint(cp);
			i += cpLength;
		}
		return out.toString();
	}

	@Override
	protected String toString(Object o) {
		return decodeEntities(super.toString(o));
	}

}
