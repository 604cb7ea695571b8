// Stand-in of the engine (the host): a component refused for want of a licence.
package org.jetel.exception;

public class InsufficientLicenseException extends ComponentNotReadyException {
	private static final long serialVersionUID = 1L;

	public InsufficientLicenseException(String message) {
		super(message);
	}
}
