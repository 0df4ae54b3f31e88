package com.ge.dspmicro.river.api;

/**
 * Thrown when a river can't take or hand on a transfer.
 */
public class RiverException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public RiverException(String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the cause
     */
    public RiverException(String message, Throwable cause) {
        super(message, cause);
    }
}
