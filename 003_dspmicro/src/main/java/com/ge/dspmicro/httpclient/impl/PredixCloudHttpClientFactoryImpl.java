package com.ge.dspmicro.httpclient.impl;

import org.osgi.service.cm.ConfigurationException;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

/**
 * Hands out HTTP clients for the cloud once the device is enrolled; the clients are those of the plain factory.
 */
@Component(provide = IPredixCloudHttpClientFactory.class)
public class PredixCloudHttpClientFactoryImpl implements IPredixCloudHttpClientFactory {

    private IHttpClientFactory httpClientFactory;
    private IClientIdentity clientIdentity;

    @Override
    public IHttpClient createPredixCloudHttpClient() throws ConfigurationException {
        if (!this.clientIdentity.isEnrolled()) {
            throw new ConfigurationException(null, "The device is not enrolled with the cloud");
        }
        return this.httpClientFactory.createHttpClient();
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        this.httpClientFactory.deleteHttpClient(client);
    }

    @Reference
    public void setHttpClientFactory(IHttpClientFactory factory) {
        this.httpClientFactory = factory;
    }

    public void unsetHttpClientFactory(IHttpClientFactory factory) {
        this.httpClientFactory = null;
    }

    @Reference
    public void setClientIdentity(IClientIdentity identity) {
        this.clientIdentity = identity;
    }

    public void unsetClientIdentity(IClientIdentity identity) {
        this.clientIdentity = null;
    }
}
