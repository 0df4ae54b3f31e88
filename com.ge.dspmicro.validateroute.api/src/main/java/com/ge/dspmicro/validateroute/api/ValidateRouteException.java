/*
 * Unchecked exception for validation failures, so code such as PingMessage.pong can throw it
 * without a throws clause; each constructor passes its arguments to RuntimeException.
 */
package com.ge.dspmicro.validateroute.api;

public class ValidateRouteException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ValidateRouteException() {
		super();
	}

	public ValidateRouteException(String message) {
		super(message);
	}

	public ValidateRouteException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValidateRouteException(Throwable cause) {		
		super(cause);
	}

}
