package com.ge.dspmicro.httpclient.api;

import org.osgi.service.cm.ConfigurationException;

/**
 * Hands out HTTP clients for the cloud of the enrolled device.
 */
public interface IPredixCloudHttpClientFactory {

    /**
     * @return a new client for the enrolled device
     * @throws ConfigurationException while the device is not enrolled
     */
    IHttpClient createPredixCloudHttpClient() throws ConfigurationException;

    /**
     * Closes a client this factory handed out.
     *
     * @param client the client
     */
    void deleteHttpClient(IHttpClient client);
}
