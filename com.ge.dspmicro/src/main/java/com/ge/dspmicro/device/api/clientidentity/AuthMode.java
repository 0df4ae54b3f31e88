package com.ge.dspmicro.device.api.clientidentity;

/**
 *
 * Predix Client Identity API
 *
 */
public enum AuthMode {
    /**
     * Configure this client for client credentials grant type.
     */
    CLIENT_CREDENTIALS,
    /**
     * Configure this client for JWT "Bearer" grant type for JWT signed assertion tokens
     */
    JWT;
}
