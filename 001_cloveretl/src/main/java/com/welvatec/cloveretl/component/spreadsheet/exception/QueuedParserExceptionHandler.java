/*
 * Parser exception handler that keeps a first-in, first-out queue of text messages, filled by
 * addMessage and drained by pollMessage, which returns null once the queue is empty. Under any
 * policy other than LENIENT, handle rethrows the stored BadDataFormatException with the raw record
 * attached; under LENIENT it does nothing.
 */
package com.welvatec.cloveretl.component.spreadsheet.exception;

import java.util.LinkedList;
import java.util.Queue;

import org.jetel.data.DataRecord;
import org.jetel.exception.AbstractParserExceptionHandler;
import org.jetel.exception.BadDataFormatException;
import org.jetel.exception.PolicyType;

/**
 * <div class="gtkToolTip">
 *
 * The QueuedParserExceptionHandler adds messages to queue.
 * </div>
 */
public class QueuedParserExceptionHandler extends AbstractParserExceptionHandler {
	private PolicyType policyType;
	private Queue<String> pendingMessages;

	public QueuedParserExceptionHandler(PolicyType type) {
		this.pendingMessages = new LinkedList<String>();
		this.policyType = type;
	}
	
	public void populateHandler(String exceptionMessage, DataRecord record, int recordNumber, int fieldNumber, String fieldName, BadDataFormatException exception) {
		super.populateHandler(exceptionMessage, record, recordNumber, fieldNumber, fieldName, exception);
	}

	public void addMessage(String message)  {
		this.pendingMessages.add(message);
	}
	
	public String pollMessage() {
		return this.pendingMessages.poll();
	}
	
	protected void handle() {
		if (policyType != PolicyType.LENIENT && exception != null) {
			BadDataFormatException mException = exception;
			// Cleared before throwing, so a later handle call does not rethrow the same exception.
			exception = null;
			mException.setRawRecord(getRawRecord());
			throw mException;
		}
	}

	public PolicyType getType() {
		return policyType;
	}

}
