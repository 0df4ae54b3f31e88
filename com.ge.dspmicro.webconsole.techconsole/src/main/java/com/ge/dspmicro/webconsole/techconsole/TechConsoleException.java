package com.ge.dspmicro.webconsole.techconsole;

public class TechConsoleException extends RuntimeException {

	/**
	 * TechConsoleException - An App-specific exception containing useful info to present to a user. 
	 */
	private static final long serialVersionUID = -7317223078462292124L;

	public TechConsoleException(String message) {
        super(message);
    }
	
	public TechConsoleException(String message, Throwable cause) {
        super(message, cause);
    }
}
