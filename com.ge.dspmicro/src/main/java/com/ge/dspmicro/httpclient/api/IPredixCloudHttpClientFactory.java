package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Hands out HTTP clients for the device's cloud.
 */
public interface IPredixCloudHttpClientFactory {

    /**
     * @return a new client for the cloud
     * @throws ConfigurationException when no client can be made
     */
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    /**
     * Closes a client this factory handed out.
     *
     * @param client the client
     */
    void deleteHttpClient(IHttpClient client);
}
