package com.ge.dspmicro.device.api.clientidentity;

/**
 * Encapsulates a Predix Cloud Identity Exception.
 * 
 */
public class PredixCloudIdentityException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * 
     * @param message the detail message
     * @param ex the cause
     */
    public PredixCloudIdentityException(String message, Throwable ex) {
        super(message, ex);
    }

    /**
     * 
     * @param message the detail message
     */
    public PredixCloudIdentityException(String message) {
        super(message);
    }

}
