/*
 * Checked exception whose four constructors hand a message, a cause, both or neither straight to
 * Exception, so callers must catch or declare it.
 */
package com.welvatec.cloveretl.component.ws.exception;

public class SendingMessegeException extends Exception{

	/**
	 * A fixed id lets serialized instances still deserialize after compatible changes to this
	 * class.
	 */
	private static final long serialVersionUID = 8253013115467579164L;

	public SendingMessegeException() {
		super();
	}

	public SendingMessegeException(String msg) {
		super(msg);
	}

	public SendingMessegeException(Throwable th) {
		super(th);
	}

	public SendingMessegeException(String msg, Throwable th) {
		super(msg, th);
	}

}
