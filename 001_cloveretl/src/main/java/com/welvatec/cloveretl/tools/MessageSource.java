package com.welvatec.cloveretl.tools;

import javax.mail.Message;

import org.jetel.exception.ComponentNotReadyException;

/**
 * A source of mail messages for the email reader: a mail server or the records of an input port.
 * The reader calls init once, then preExecute, nextMessage until it gives null, and postExecute.
 */
public interface MessageSource {

	void init() throws ComponentNotReadyException;

	void preExecute() throws ComponentNotReadyException;

	void postExecute() throws ComponentNotReadyException;

	/**
	 * @return the next message, or null when there is no more
	 */
	Message nextMessage();
}
