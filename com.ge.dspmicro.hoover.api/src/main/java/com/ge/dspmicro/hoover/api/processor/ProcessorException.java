package com.ge.dspmicro.hoover.api.processor;

/**
 * Raised by an {@link IProcessor} that could not process its values.
 */
public class ProcessorException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessorException(String message) {
        super(message);
    }

    public ProcessorException(String message, Throwable cause) {
        super(message, cause);
    }
}
