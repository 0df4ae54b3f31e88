package com.ge.dspmicro.device.api.config;

/**
 * Thrown by a configurations-ready callback that can't take the configurations.
 */
public class ConfigurationReadyCallbackException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public ConfigurationReadyCallbackException(String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the cause
     */
    public ConfigurationReadyCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
