// Stand-in of the engine (the host): the character sequence STRING fields hold.
package org.jetel.util.string;

/**
 * Copies the text; equals and compareTo compare string content with any CharSequence.
 */
public class CloverString implements CharSequence, Comparable<CharSequence> {

	private final StringBuilder value;

	public CloverString(CharSequence s) {
		value = new StringBuilder(s);
	}

	public static String stringValue(CharSequence s) {
		return s == null ? null : s.toString();
	}

	@Override
	public int length() {
		return value.length();
	}

	@Override
	public char charAt(int index) {
		return value.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return value.subSequence(start, end);
	}

	@Override
	public int compareTo(CharSequence o) {
		return toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CharSequence && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
