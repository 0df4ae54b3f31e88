package com.ge.dspmicro.device.api.config;

/**
 * Thrown when the configuration folders can't be pushed to the cloud.
 */
public class ConfigsPushException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public ConfigsPushException(String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the cause
     */
    public ConfigsPushException(String message, Throwable cause) {
        super(message, cause);
    }
}
