/*
 * Runs one shared Jetty JSR-356 WebSocket client container as an OSGi component and caps how many
 * sessions it may have open at once. On activation, the component first binds its configuration to
 * this bundle and reads the limits. It then applies the SSL context, an optional HTTP proxy and
 * the timeouts to the underlying client, and starts the container. A nested lifecycle listener
 * publishes the container as a WebSocketContainer service while it is running and withdraws it
 * once it stops. Deactivation stops the container, which in turn triggers that withdrawal.
 */
package com.ge.dspmicro.wsclient.impl.jsr356;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.util.Arrays;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.WebSocketContainer;

import org.apache.http.osgi.services.ProxyConfiguration;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.jsr356.ClientContainer;
import org.eclipse.jetty.websocket.jsr356.endpoints.EndpointInstance;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link #getContainer() WebSocket Container} is registered as an OSGi service (see
 * {@link ContainerLifecycleListener}).
 * <p>
 * 
 * OSGi configuration properties
 * <ul>
 * <li>{@value WsConfig#PROP_MAXCONNECTIONS} (optional, defaults: {@value WsConfig#DEFAULT_MAX_CONNECTIONS}): the
 * maximum number of simultaneous connections.
 * </ul>
 * 
 * Supported Service References
 * <ul>
 * <li>{@link ISSLContextFactoryService}: configures the WebSocket Client container with an
 * {@link javax.net.ssl.SSLContext}.
 * <li>{@link ISecurityUtils}: required to bind configuration to the WebSocket Client bundle.
 */
@Component(immediate = true, name = WebSocketClientManager.SERVICE_PID,
        configurationPolicy = ConfigurationPolicy.require, designate = WebSocketClientManager.Config.class,
        provide = { WebSocketClientManager.class })
public class WebSocketClientManager {
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    static interface Config {
        /**
         * The metatype defaults are built by string concatenation because the annotation takes
         * strings. A minimum of 1 means at least one session is always allowed.
         */
        @Meta.AD(name = "%connMaxTotal.name", description = "%connMaxTotal.description", id = WsConfig.PROP_MAXCONNECTIONS, required = false, deflt = ("" + WsConfig.DEFAULT_MAX_CONNECTIONS), min = "" + WsConfig.LOWLIMIT_MAX_CONNECTIONS)
        int connMaxTotal();

        /**
         * Passed to the client's max idle timeout in milliseconds; the default is 300000, that is
         * five minutes.
         */
        @Meta.AD(name = "%idleTimeout.name", description = "%idleTimeout.description", type = Meta.Type.Integer, id = WsConfig.PROP_IDLE_TIMEOUT, required = false, deflt = ("" + WsConfig.DEFAULT_IDLE_TIMEOUT), min = "0")
        int idleTimeout();

        /**
         * Passed to the client's connect timeout in milliseconds; the default is 15000.
         */
        @Meta.AD(name = "%connectionTimeout.name", description = "%connectionTimeout.description", type = Meta.Type.Integer, id = WsConfig.PROP_CONNECTION_TIMEOUT, required = false, deflt = ("" + WsConfig.DEFAULT_CONNECTION_TIMEOUT), min = "0")
        int connectionTimeout();
    }

    // Serves both as the component name and as the configuration PID that activate binds to this
    // bundle's location.
    public static final String SERVICE_PID = "com.ge.dspmicro.wsclient";

    private static Logger _logger = LoggerFactory.getLogger(WebSocketClientManager.class);
    // A single instance shared by every component and listener, used for localized log and
    // exception messages.
    private static WebSocketClientResources _resources = WebSocketClientResources.getInstance();

    private BundleContext bc;

    private ISSLContextFactoryService secAdminSslContextFactory;
    private ISecurityUtils secUtils; // strictly required because bindConfigurationToBundle is required.
    // Stays null until activate runs, yet the container override below reads it, so no connection
    // can be made before activation.
    private Config config;

    private ClientContainer container = new ClientContainer() {
        // each connectToServer creates its endpoint here: refused while the configured maximum of sessions is open
        @Override
        public EndpointInstance newClientEndpointInstance(Object endpoint, ClientEndpointConfig endpointConfig) {
            // Open sessions are counted before the new one exists, so with connMaxTotal 25 and 25
            // sessions open, 25 >= 25 refuses the 26th.
            if (getOpenSessions().size() >= config.connMaxTotal()) {
                throw new WebSocketClientException(_resources.getString("WebSocketClientConnector.max_connections_reached", config.connMaxTotal()), null);
            }
            return super.newClientEndpointInstance(endpoint, endpointConfig);
        }
    };
    private LifeCycle.Listener containerLifecycleListener;

    private ProxyConfiguration proxyConfigurationService;

    @Activate
    public void activate(ComponentContext context) {
        bc = context.getBundleContext();
        // Must run before the configuration is read; secUtils comes from the mandatory reference
        // injected before activation.
        secUtils.bindConfigurationToBundle(SERVICE_PID, bc.getBundle().getLocation());
        config = MetaConfigurable.createConfigurable(Config.class, context.getProperties(), true);

        // Needs bc and config set above, because setup reads the timeouts and hands the bundle
        // context to the listener.
        setupJettyClientContainer();
    }

    @Deactivate
    public void deactivate(ComponentContext context) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Stopping managed WebSocket Client container");
        }
        try {
            // Stopping fires lifeCycleStopped on the listener, which unregisters the service. A
            // stop failure is only logged, so deactivation still completes.
            container.stop();
        } catch (Exception e) {
            _logger.error(_resources.getString("WebSocketClientConnector.stop_container_failed"));
        }
        // Removed only after stop so that the stop event still reaches the listener and the
        // service gets unregistered.
        container.removeLifeCycleListener(containerLifecycleListener);
    }

    /**
     * Returns the managed WebSocket client container.
     * 
     * @return container
     */
    public ClientContainer getContainer() {
        // Returns the same container instance for the component's lifetime; it is created with the
        // object, not in activate.
        return container;
    }

    // ----- Private Methods -----

    /**
     * Configures and starts the client container.
     */
    private void setupJettyClientContainer() {
        WebSocketClient client = container.getClient();

        containerLifecycleListener = new ContainerLifecycleListener(bc);
        // Added before start so that the started event registers the container as a service.
        container.addLifeCycleListener(containerLifecycleListener);

        SslContextFactory sslContextFactory = client.getSslContextFactory();
        // Replaces the client's SSL context with one from the security service, so secure
        // connections use that service's keys and trust settings.
        sslContextFactory.setSslContext(secAdminSslContextFactory.createClientSSLContext());

        // A proxy is used only when the proxy service is bound, enabled and has a hostname that is
        // not blank; a hostname of spaces is skipped.
        if (proxyConfigurationService != null && proxyConfigurationService.isEnabled() &&
                proxyConfigurationService.getHostname() != null &&
                !proxyConfigurationService.getHostname().trim().isEmpty()) {
            HttpProxy proxyConfig = new HttpProxy(
                    proxyConfigurationService.getHostname(), proxyConfigurationService.getPort());
            // Basic credentials are added for the proxy URI in any realm, and only when a
            // non-empty username is set.
            if (proxyConfigurationService.getUsername() != null && !proxyConfigurationService.getUsername().isEmpty()) {
                client.getHttpClient().getAuthenticationStore().addAuthentication(new BasicAuthentication(proxyConfig.getURI(),
                        Authentication.ANY_REALM, proxyConfigurationService.getUsername(), proxyConfigurationService.getPassword()));
            }
            // Addresses in the proxy exceptions list bypass this proxy and connect directly.
            proxyConfig.getExcludedAddresses().addAll(Arrays.asList(proxyConfigurationService.getProxyExceptions()));
            client.getHttpClient().getProxyConfiguration().getProxies().add(proxyConfig);
        }

        container.getClient().setMaxIdleTimeout(config.idleTimeout());
        container.getClient().setConnectTimeout(config.connectionTimeout());

        if (_logger.isDebugEnabled()) {
            _logger.debug("Starting managed WebSocket Client container");
        }

        // The start failure is wrapped in WebSocketClientException and propagates out of activate,
        // so the component does not activate.
        try {
            container.start();
        } catch (Exception e) {
            throw new WebSocketClientException(_resources.getString("WebSocketClientConnector.start_container_failed"),
                    e);
        }
    }

    @Reference
    public void setSslContextFactory(ISSLContextFactoryService sslContextFactory) {
        secAdminSslContextFactory = sslContextFactory;
    }

    public void unsetSslContextFactory(ISSLContextFactoryService sslContextFactory) {
        secAdminSslContextFactory = null;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils secUtilsService) {
        secUtils = secUtilsService;
    }

    public void unsetSecurityUtils(ISecurityUtils secUtilsService) {
        secUtils = null;
    }

    @Reference
    public void setProxyConfigurationService(ProxyConfiguration proxyConfigService) {
        proxyConfigurationService = proxyConfigService;
    }

    // Clears the field only when the departing service is the one held, so a replacement bound
    // earlier is not lost.
    public void unsetProxyConfigurationService(ProxyConfiguration proxyConfigService) {
        if (proxyConfigurationService == proxyConfigService) {
            proxyConfigurationService = null;
        }
    }

    /**
     * Registers the container as a {@link WebSocketContainer} service when it has started and unregisters that
     * service when the container has stopped.
     */
    static class ContainerLifecycleListener implements LifeCycle.Listener {
        /**
         * Registers the event's container under the WebSocketContainer interface name, with no
         * service properties.
         */
        private static Logger _listenerLogger = LoggerFactory.getLogger(ContainerLifecycleListener.class);

        private BundleContext bc;
        private ServiceRegistration<?> serviceRegistration;

        public ContainerLifecycleListener(BundleContext context) {
            bc = context;
        }

        @Override
        public void lifeCycleStarting(LifeCycle event) {
        }

        @Override
        public void lifeCycleStarted(LifeCycle event) {
            serviceRegistration = bc.registerService(WebSocketContainer.class.getName(), event, null);
            if (_listenerLogger.isDebugEnabled()) {
                _listenerLogger.debug("WebSocket Client Container registered");
            }

        }

        @Override
        public void lifeCycleFailure(LifeCycle event, Throwable cause) {
        }

        @Override
        public void lifeCycleStopping(LifeCycle event) {
        }

        @Override
        public void lifeCycleStopped(LifeCycle event) {
            // The null check and the reset below make a second stop event a no-op.
            if (serviceRegistration != null) {
                try {
                    serviceRegistration.unregister();
                    if (_listenerLogger.isDebugEnabled()) {
                        _listenerLogger.debug("WebSocket Client Container unregistered");
                    }
                } catch (IllegalStateException e) {
                    _listenerLogger.warn(
                            WebSocketClientResources.getInstance().getString("WebSocketClientConnector.unregister_container_failed"), e);
                }
                serviceRegistration = null;
            }
        }
    }
}
