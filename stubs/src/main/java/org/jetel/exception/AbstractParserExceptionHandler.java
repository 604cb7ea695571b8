// Stand-in of the engine (the host): the base of parser exception handlers, holding the last bad-data failure.
package org.jetel.exception;

import org.jetel.data.DataRecord;

public abstract class AbstractParserExceptionHandler implements IParserExceptionHandler {

	protected BadDataFormatException exception;
	private String rawRecord;

	/** Keeps the failure of a record for handle(). */
	public void populateHandler(String errorMessage, DataRecord record, int recordNumber, int fieldNumber, String fieldName,
			BadDataFormatException exception) {
		this.exception = exception;
		this.rawRecord = record != null ? record.toString() : null;
	}

	public String getRawRecord() {
		return rawRecord;
	}

	/** Applies the data policy to the kept failure. */
	protected abstract void handle();
}
