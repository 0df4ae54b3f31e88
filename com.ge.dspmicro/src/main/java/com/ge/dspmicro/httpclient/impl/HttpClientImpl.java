package com.ge.dspmicro.httpclient.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.apache.http.util.EntityUtils;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;

/**
 * An {@link IHttpClient} over Apache HttpClient 4.5. As a component it is the container's shared plain client; the
 * factories hand out instances of their own. Clients come from httpclient-osgi's {@link HttpClientBuilderFactory},
 * whose builders route through the proxies of its ProxyConfiguration services where these are enabled.
 */
@Component(provide = IHttpClient.class)
public class HttpClientImpl implements IHttpClient {

    private CloseableHttpClient client;
    private HttpClientBuilderFactory builderFactory;

    /** For SCR. */
    public HttpClientImpl() {
    }

    /**
     * @param client the client to send with; {@link #close()} closes it
     */
    public HttpClientImpl(CloseableHttpClient client) {
        this.client = client;
    }

    @Activate
    public void activate() {
        this.client = this.builderFactory.newBuilder().build();
    }

    /** Closes the client and its connections. */
    @Deactivate
    public void close() {
        try {
            this.client.close();
        } catch (IOException e) {
            // nothing left to do with it
        }
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException {
        return post(uri, entity, null);
    }

    @Override
    public HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException {
        HttpPost post = new HttpPost(uri);
        post.setEntity(entity);
        if (headers != null) {
            for (Header header : headers) {
                post.addHeader(header);
            }
        }
        return sendRequest(post);
    }

    /**
     * @throws UncheckedIOException when the server can't be reached or the exchange fails
     */
    @Override
    public HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException {
        try (CloseableHttpResponse response = this.client.execute(request)) {
            StatusLine status = response.getStatusLine();
            HttpEntity body = response.getEntity();
            return new HttpResponseWrapper(status.getStatusCode(), status.getReasonPhrase(),
                    body == null ? null : EntityUtils.toByteArray(body));
        } catch (IOException e) {
            if (Thread.interrupted()) {
                throw new InterruptedException(e.getMessage());
            }
            throw new UncheckedIOException(request.getMethod() + " " + request.getURI() + ": " + e, e);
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
