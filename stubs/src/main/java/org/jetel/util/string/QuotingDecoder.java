// Stand-in of the engine (the host): reads the quote character of a reader's attribute.
package org.jetel.util.string;

public class QuotingDecoder {

	/** The quote character the text gives (its first character); null when none is given. */
	public static Character quoteCharFromString(String text) {
		return StringUtils.isEmpty(text) ? null : text.charAt(0);
	}
}
