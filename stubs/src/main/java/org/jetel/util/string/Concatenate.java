// Stand-in of the engine (the host): joins strings with a separator.
package org.jetel.util.string;

public class Concatenate {

	private final String separator;
	private final StringBuilder text = new StringBuilder();

	public Concatenate(String separator) {
		this.separator = separator;
	}

	public void append(String value) {
		if (text.length() > 0) {
			text.append(separator);
		}
		text.append(value);
	}

	public boolean isEmpty() {
		return text.length() == 0;
	}

	@Override
	public String toString() {
		return text.toString();
	}
}
