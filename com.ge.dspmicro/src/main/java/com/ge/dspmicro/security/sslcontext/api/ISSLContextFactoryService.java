package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

/**
 * Makes the SSL contexts of the container.
 */
public interface ISSLContextFactoryService {

    /**
     * @return an initialized SSL context for client connections
     */
    SSLContext createClientSSLContext();
}
