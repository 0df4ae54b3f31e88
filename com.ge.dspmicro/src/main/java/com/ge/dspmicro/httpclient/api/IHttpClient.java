package com.ge.dspmicro.httpclient.api;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An HTTP client. A request that can't reach its server throws an unchecked exception.
 */
public interface IHttpClient {

    /**
     * POSTs an entity.
     *
     * @param uri where to
     * @param entity the body
     * @return the response
     * @throws InterruptedException when interrupted while waiting
     */
    HttpResponseWrapper post(URI uri, HttpEntity entity) throws InterruptedException;

    /**
     * POSTs an entity with extra headers.
     *
     * @param uri where to
     * @param entity the body
     * @param headers the extra headers
     * @return the response
     * @throws InterruptedException when interrupted while waiting
     */
    HttpResponseWrapper post(URI uri, HttpEntity entity, Header[] headers) throws InterruptedException;

    /**
     * Sends a request as it is.
     *
     * @param request the request
     * @return the response
     * @throws InterruptedException when interrupted while waiting
     */
    HttpResponseWrapper sendRequest(HttpUriRequest request) throws InterruptedException;
}
