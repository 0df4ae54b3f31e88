/*
 * Builds a TLS context for outgoing connections whose trust managers come from the JVM's default
 * trust store, with no client key material.
 */
package com.ge.dspmicro.security.sslcontext.impl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

/**
 * Client SSL contexts that trust the certificates of the JVM's trust store.
 */
@Component(provide = ISSLContextFactoryService.class)
public class SSLContextFactoryServiceImpl implements ISSLContextFactoryService {

    @Override
    public SSLContext createClientSSLContext() {
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the JVM's default trust store (the
            // javax.net.ssl.trustStore property, else the bundled cacerts file).
            trust.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean the context offers no client certificate, and a null
            // SecureRandom selects the default source.
            context.init(null, trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            // Checked algorithm or key-store failures become unchecked, so callers of the
            // interface need not catch them.
            throw new IllegalStateException("No client SSL context: " + e.getMessage(), e);
        }
    }
}
