package com.ge.dspmicro.wsclient.impl.jsr356;

/**
 * The WebSocket client container could not be set up.
 */
public class WebSocketClientException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message what failed
     * @param cause why
     */
    public WebSocketClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
