package com.ge.dspmicro.httpclient.api;

import java.nio.charset.StandardCharsets;

/**
 * The status and body of an HTTP response, read whole.
 */
public class HttpResponseWrapper {

    private final int statusCode;
    private final String reasonPhrase;
    private final byte[] content;

    /**
     * @param statusCode the status code
     * @param reasonPhrase the reason phrase
     * @param content the body, may be empty
     */
    public HttpResponseWrapper(int statusCode, String reasonPhrase, byte[] content) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.content = content == null ? new byte[0] : content;
    }

    /** @return the status code */
    public int getStatusCode() {
        return this.statusCode;
    }

    /** @return the reason phrase */
    public String getReasonPhrase() {
        return this.reasonPhrase;
    }

    /** @return the body as UTF-8 text */
    public String getContent() {
        return new String(this.content, StandardCharsets.UTF_8);
    }

    /** @return the body */
    public byte[] getContentAsBytes() {
        return this.content;
    }
}
