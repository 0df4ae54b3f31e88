package com.ge.dspmicro.machinegateway.api.adapter;

/**
 * Thrown by a machine adapter when it can't do what it is asked.
 */
public class MachineAdapterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Without a message. */
    public MachineAdapterException() {
        super();
    }

    /**
     * @param message the reason
     */
    public MachineAdapterException(String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the cause
     */
    public MachineAdapterException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause the cause
     */
    public MachineAdapterException(Throwable cause) {
        super(cause);
    }
}
