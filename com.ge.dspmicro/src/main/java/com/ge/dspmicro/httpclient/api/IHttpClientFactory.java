package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Hands out plain HTTP clients.
 */
public interface IHttpClientFactory {

    /**
     * @return a new client
     * @throws ConfigurationException when no client can be made with the configuration
     */
    IHttpClient createHttpClient() throws ConfigurationException;

    /**
     * Closes a client this factory handed out.
     *
     * @param client the client
     */
    void deleteHttpClient(IHttpClient client);
}
