/*
 * Activates the manager with mocked OSGi, SSL, security and proxy services, then inspects the
 * Jetty client inside the container it registers. A second test starts a local Jetty echo server
 * and talks to it through the container taken from the registerService call. That test covers a
 * message round trip and the cap of five open connections. The bundle context and registration are
 * shared fields so the helper and each test verify against the same mocks.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.apache.http.osgi.services.ProxyConfiguration;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.security.sslcontext.impl.SSLContextFactoryServiceImpl;

public class WebSocketClientManagerTest {

    private final BundleContext bc = mock(BundleContext.class);
    private final ServiceRegistration<?> registration = mock(ServiceRegistration.class);
    private final ISecurityUtils securityUtils = mock(ISecurityUtils.class);
    /**
     * A real SSLContext is made once, so the client can be checked with assertSame to hold the
     * exact instance the factory returned.
     */
    private final SSLContext sslContext = new SSLContextFactoryServiceImpl().createClientSSLContext();

    /** Wires and activates the manager as SCR does; the proxy is enabled when a host is given. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private WebSocketClientManager activate(String proxyHost) {
        Bundle bundle = mock(Bundle.class);
        // This location is what activation must pass to bindConfigurationToBundle.
        when(bundle.getLocation()).thenReturn("file:com.ge.dspmicro.wsclient.impl.jsr356.jar");
        when(bc.getBundle()).thenReturn(bundle);
        // Returning the mocked registration lets deactivate's unregister call be verified.
        when(bc.registerService(eq(WebSocketContainer.class.getName()), any(), any())).thenReturn((ServiceRegistration) registration);
        ComponentContext context = mock(ComponentContext.class);
        when(context.getBundleContext()).thenReturn(bc);
        Hashtable<String, Object> props = new Hashtable<>();
        // Timeouts and the connection limit arrive as strings; the assertions on the client see
        // 45000 and 7000 as numbers, so activation parses them.
        props.put(WsConfig.PROP_IDLE_TIMEOUT, "45000");
        props.put(WsConfig.PROP_CONNECTION_TIMEOUT, "7000");
        props.put(WsConfig.PROP_MAXCONNECTIONS, "5");
        when(context.getProperties()).thenReturn(props);

        ISSLContextFactoryService ssl = mock(ISSLContextFactoryService.class);
        when(ssl.createClientSSLContext()).thenReturn(sslContext);
        ProxyConfiguration proxy = mock(ProxyConfiguration.class);
        // The proxy is enabled only when a host is given, while port, credentials and exceptions
        // are always stubbed.
        when(proxy.isEnabled()).thenReturn(proxyHost != null);
        when(proxy.getHostname()).thenReturn(proxyHost);
        when(proxy.getPort()).thenReturn(3128);
        when(proxy.getUsername()).thenReturn("pxuser");
        when(proxy.getPassword()).thenReturn("pxpass");
        when(proxy.getProxyExceptions()).thenReturn(new String[] { "localhost", "127.0.0.1" });

        WebSocketClientManager manager = new WebSocketClientManager();
        manager.setSslContextFactory(ssl);
        manager.setSecurityUtils(securityUtils);
        manager.setProxyConfigurationService(proxy);
        // Called after all setters, as SCR binds references before activating.
        manager.activate(context);
        return manager;
    }

    @Test
    public void activationStartsAndRegistersTheConfiguredContainer() {
        WebSocketClientManager manager = activate("proxy.example");
        verify(securityUtils).bindConfigurationToBundle(WebSocketClientManager.SERVICE_PID, "file:com.ge.dspmicro.wsclient.impl.jsr356.jar");
        assertTrue(manager.getContainer().isStarted());
        // The container is registered under the WebSocketContainer name with null properties.
        verify(bc).registerService(WebSocketContainer.class.getName(), manager.getContainer(), null);

        WebSocketClient client = manager.getContainer().getClient();
        assertEquals(45000, client.getMaxIdleTimeout());
        assertEquals(7000, client.getConnectTimeout());
        assertSame(sslContext, client.getSslContextFactory().getSslContext());
        HttpClient http = client.getHttpClient();
        // The proxy settings become the client's first proxy, and the proxy exceptions become its
        // excluded addresses.
        HttpProxy proxy = (HttpProxy) http.getProxyConfiguration().getProxies().get(0);
        assertEquals("proxy.example", proxy.getAddress().getHost());
        assertEquals(3128, proxy.getAddress().getPort());
        assertTrue(proxy.getExcludedAddresses().contains("127.0.0.1"));
        // A lookup with an arbitrary realm still finds Basic credentials for the proxy URI, so
        // they are not tied to a particular realm.
        assertNotNull(http.getAuthenticationStore().findAuthentication("Basic", proxy.getURI(), "any realm"));

        // Deactivation takes a null context, stops the container and unregisters the service.
        manager.deactivate(null);
        assertTrue(manager.getContainer().isStopped());
        verify(registration).unregister();
    }

    /** Echoes each text message back, prefixed. */
    public static class EchoSocket extends WebSocketAdapter {
        @Override
        public void onWebSocketText(String message) {
            try {
                getRemote().sendString("echo " + message);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void registeredContainerExchangesMessagesWithALocalServer() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from the connector before
        // connecting.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                // Each incoming connection gets its own EchoSocket.
                factory.register(EchoSocket.class);
            }
        });
        server.start();
        // an enabled proxy where none listens: the server is reached only because 127.0.0.1 is a proxy exception
        WebSocketClientManager manager = activate("127.0.0.2");
        try {
            ArgumentCaptor<Object> service = ArgumentCaptor.forClass(Object.class);
            // The container is taken from the registerService argument, so it is used the way a
            // service consumer would see it, typed only as WebSocketContainer.
            verify(bc).registerService(eq(WebSocketContainer.class.getName()), service.capture(), any());
            WebSocketContainer container = (WebSocketContainer) service.getValue();

            // The handler runs on a Jetty thread and hands replies over through this queue; a
            // timed poll fails on a missing reply instead of hanging.
            BlockingQueue<String> received = new LinkedBlockingQueue<>();
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            Endpoint endpoint = new Endpoint() {
                @Override
                public void onOpen(Session session, EndpointConfig config) {
                    session.addMessageHandler(new MessageHandler.Whole<String>() {
                        @Override
                        public void onMessage(String message) {
                            received.add(message);
                        }
                    });
                }
            };
            URI uri = URI.create("ws://127.0.0.1:" + port + "/");
            Session session = container.connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(), uri);
            session.getBasicRemote().sendText("hello");
            assertEquals("echo hello", received.poll(10, TimeUnit.SECONDS));

            // the configured maximum of 5 simultaneous connections holds; a closed one makes room again
            for (int i = 1; i < 5; i++) {
                container.connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(), uri);
            }
            try {
                // The sixth attempt must throw WebSocketClientException.
                container.connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(), uri);
                fail("a sixth connection was opened");
            } catch (WebSocketClientException expected) {
            }
            session.close();
            // Closing completes asynchronously, so this polls every 50 ms, for at most 100 × 50 ms
            // = 5 s, until fewer than five sessions remain.
            for (int i = 0; i < 100 && manager.getContainer().getOpenSessions().size() == 5; i++) {
                Thread.sleep(50);
            }
            // The replacement connection must open and also echo, proving the freed slot is
            // usable.
            container.connectToServer(endpoint, ClientEndpointConfig.Builder.create().build(), uri).getBasicRemote().sendText("again");
            assertEquals("echo again", received.poll(10, TimeUnit.SECONDS));
        } finally {
            // Runs even when an assertion fails, so the client container and server threads and
            // the port are released.
            manager.deactivate(null);
            server.stop();
        }
    }
}
