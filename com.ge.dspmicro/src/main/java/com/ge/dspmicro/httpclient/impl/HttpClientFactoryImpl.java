/*
 * Creates HttpClientImpl instances from httpclient-osgi's builder factory, tracks each one it
 * hands out, and closes them on delete or when the component deactivates. The builder factory must
 * be injected through setBuilderFactory before createHttpClient is called. Each create adds the
 * client to a shared concurrent set, and each delete removes it before closing it.
 */
package com.ge.dspmicro.httpclient.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.osgi.service.cm.ConfigurationException;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IHttpClientFactory;

/**
 * Hands out plain {@link HttpClientImpl}s, built by httpclient-osgi's {@link HttpClientBuilderFactory} (its proxy
 * configurations apply), and closes them when they are deleted or the factory goes away.
 */
@Component(provide = IHttpClientFactory.class)
public class HttpClientFactoryImpl implements IHttpClientFactory {

    /**
     * A concurrent key set, so deactivate can iterate it while deleteHttpClient removes entries
     * without a ConcurrentModificationException.
     */
    private final Set<HttpClientImpl> clients = ConcurrentHashMap.newKeySet();
    private HttpClientBuilderFactory builderFactory;

    @Override
    public IHttpClient createHttpClient() throws ConfigurationException {
        // Each call takes a fresh builder, so clients share no connection pool; a null
        // builderFactory here throws NullPointerException.
        HttpClientImpl client = new HttpClientImpl(this.builderFactory.newBuilder().build());
        this.clients.add(client);
        return client;
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        // Closing only when remove returns true means each client is closed once, and a client
        // this factory did not create is ignored.
        if (client != null && this.clients.remove(client)) {
            ((HttpClientImpl) client).close();
        }
    }

    @Deactivate
    public void deactivate() {
        for (HttpClientImpl client : this.clients) {
            deleteHttpClient(client);
        }
    }

    @Reference
    public void setBuilderFactory(HttpClientBuilderFactory factory) {
        this.builderFactory = factory;
    }

    public void unsetBuilderFactory(HttpClientBuilderFactory factory) {
        this.builderFactory = null;
    }
}
