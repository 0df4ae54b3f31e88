package com.ge.dspmicro.httpclient.impl;

import org.osgi.service.cm.ConfigurationException;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

/**
 * Hands out HTTP clients for the cloud; the clients are those of the plain factory. Their callers check that the
 * device is enrolled before they send to the cloud.
 */
@Component(provide = IPredixCloudHttpClientFactory.class)
public class PredixCloudHttpClientFactoryImpl implements IPredixCloudHttpClientFactory {

    private IHttpClientFactory httpClientFactory;

    @Override
    public IHttpClient createPredixCloudHttpClient() throws ConfigurationException {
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
}
