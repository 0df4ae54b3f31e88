/*
 * Runs a JDK HttpServer on a free loopback port with one /upload handler that records each request
 * and replies with the received byte count. The tests check that HttpClientImpl sends a multipart
 * POST with extra headers and a prepared PUT, and that its wrapper exposes status, reason phrase
 * and content as text or bytes. A second test points the client at a port that was just released
 * and expects the failure as an UncheckedIOException. Each test gets a fresh server and a fresh
 * seen list from the setup method.
 */
package com.ge.dspmicro.httpclient.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.sun.net.httpserver.HttpServer;

public class HttpClientImplTest {

    private HttpServer server;
    private URI uri;
    /** method, headers of note and body of each request the server got */
    private final List<String> seen = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port; the second 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Record format: method, X-Device, Content-Type, a newline, then the body; getFirst
            // gives null for a missing header, and concatenation prints it as null.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Device") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(body, StandardCharsets.UTF_8));
            byte[] answer = ("got " + body.length).getBytes(StandardCharsets.UTF_8);
            // POST gets 201 and any other method 200, so status alone shows which method arrived;
            // the reply length is fixed before the body is written.
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // The real port is known only after binding.
        uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
    }

    @After
    public void stopServer() {
        // Zero delay stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private static HttpClientImpl activatedClient() {
        HttpClientImpl client = new HttpClientImpl();
        // HttpClients::custom is supplied as the builder factory before activate.
        client.setBuilderFactory(HttpClients::custom);
        client.activate();
        return client;
    }

    @Test
    public void multipartPostWithHeadersAndPutReachTheServer() throws Exception {
        HttpClientImpl client = activatedClient();
        try {
            HttpResponseWrapper posted = client.post(uri,
                    MultipartEntityBuilder.create().addBinaryBody("file", "a=1".getBytes(StandardCharsets.UTF_8),
                            ContentType.APPLICATION_OCTET_STREAM, "configs.zip").build(),
                    new Header[] { new BasicHeader("X-Device", "dev-7") });
            assertEquals(201, posted.getStatusCode());
            // The reason phrase is the JDK server's standard text for 201.
            assertEquals("Created", posted.getReasonPhrase());
            assertTrue(posted.getContent().startsWith("got "));
            String post = seen.get(0);
            // The multipart content type carries a generated boundary, so only its prefix is
            // checked.
            assertTrue(post, post.startsWith("POST dev-7 multipart/form-data; boundary="));
            assertTrue(post, post.contains("filename=\"configs.zip\"") && post.contains("a=1"));

            HttpPut put = new HttpPut(uri);
            put.setEntity(new StringEntity("log lines", ContentType.APPLICATION_OCTET_STREAM));
            HttpResponseWrapper putted = client.sendRequest(put);
            assertEquals(200, putted.getStatusCode());
            assertEquals("OK", putted.getReasonPhrase());
            // "log lines" is 9 bytes, hence got 9.
            assertEquals("got 9", new String(putted.getContentAsBytes(), StandardCharsets.UTF_8));
            // The PUT carries no X-Device header, so the record shows null there.
            assertEquals("PUT null application/octet-stream\nlog lines", seen.get(1));
        } finally {
            client.close();
        }
    }

    @Test
    public void unreachableServerThrows() throws Exception {
        int port;
        // Binds a free port and closes it at once, so nothing listens there when the client
        // connects.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        HttpClientImpl client = activatedClient();
        URI nowhere = URI.create("http://127.0.0.1:" + port + "/upload");
        // A refused connection must come out as UncheckedIOException rather than a checked
        // IOException.
        assertThrows(UncheckedIOException.class, () -> client.post(nowhere, new StringEntity("x")));
        client.close();
    }
}
