// Stand-in of the engine (the host): a value does not fit its field.
package org.jetel.exception;

public class BadDataFormatException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String rawRecord;

	public BadDataFormatException(String message) {
		super(message);
	}

	public BadDataFormatException(String message, Throwable cause) {
		super(message, cause);
	}

	/** The text of the record the bad data came from. */
	public void setRawRecord(String rawRecord) {
		this.rawRecord = rawRecord;
	}
}
