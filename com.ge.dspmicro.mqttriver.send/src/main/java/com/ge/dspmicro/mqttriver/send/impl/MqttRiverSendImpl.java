/*
 * Publishes data to an MQTT broker as an OSGi river component and reports confirmed deliveries to
 * registered status callbacks. If the configuration still holds a plain password, activate stores
 * it encrypted and stops. Otherwise activate decrypts the stored password, builds a Paho async
 * client, connects, subscribes and starts a heartbeat that reconnects when the link drops.
 * transfer turns a property map into a request for send, which reads the stream fully, publishes
 * it and records the delivery token against the transfer id. deliveryComplete later looks that
 * token up, and a pooled NotificationTask tells every callback; instances also join one shared
 * ping route service, creating it when none exists.
 */
package com.ge.dspmicro.mqttriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.mqttriver.send.api.IMqttRiverConfig;
import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.mqttriver.send.api.MqttRiverSendRequest;
import com.ge.dspmicro.mqttriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each factory configuration produces its own instance, and with a required configuration policy
 * no instance activates until a configuration exists; the instance is offered under both the
 * MQTT-specific and the generic river send interface.
 */
@Component(name = "com.ge.dspmicro.mqttriver.send", immediate = true, provide = { IMqttRiverSend.class, IRiverSend.class }, designateFactory = MqttRiverSendImpl.MqttRiverConfiguration.class, configurationPolicy = ConfigurationPolicy.require)
public class MqttRiverSendImpl implements IMqttRiverSend, IRiverSend, MqttCallback {
    protected static Logger _logger = LoggerFactory.getLogger(MqttRiverSendImpl.class);
    // Shared lookup for localized log and exception messages, keyed by strings such as
    // "MqttRiverSendImpl.not.configured".
    private static MqttRiverResources _resources = MqttRiverResources.getInstance();
    private ExecutorService threadPool;
    private MqttRiverConfigImpl mqttRiverConfig;
    // The set is synchronized, but the code also locks on it explicitly, because iterating a
    // synchronized set in NotificationTask is only consistent while holding the set's own lock.
    private Set<IRiverStatusCallback> callbacks = Collections.synchronizedSet(new HashSet<IRiverStatusCallback>());
    private IValidateRoute mqttRiverSenderRoute;
    private ISecurityUtils securityUtils;
    private ISSLContextFactoryService sslContextFactory;
    private MqttAsyncClient mqttClient; // This is the saved, active connection
    private MqttConnectOptions connOpts;
    // Maps each in-flight publish token to its transfer id; every access locks on the map itself,
    // and entries are removed once deliveryComplete handles them.
    private Map<IMqttDeliveryToken, UUID> tokenMap = new HashMap<>();
    // True only after mqttClient has been built (it is set at the end of a connect or in the
    // connect-failure branch when a client exists), so every check of active also means mqttClient
    // is non-null.
    private boolean active;
    private static Object validateRouteLock = new Object(); // lock to prevent multiple validate route instances being created.

    // The scheduler for this instances' connection health checks
    private ScheduledThreadPoolExecutor heartbeatScheduler;
    // TODO configurable timeout
    private int mqttTimeout = 2000;

    // Runs once per configuration; exits early without connecting when it has just encrypted a
    // plain password or when no broker is set, leaving active false so send rejects requests.
    @Activate
    public void activate(ComponentContext ctx) {
        @SuppressWarnings("unchecked")
        Dictionary<String, Object> origDictionary = ctx.getProperties();
        MqttRiverConfiguration config = Configurable.createConfigurable(MqttRiverConfiguration.class, origDictionary);
        if (origDictionary != null) {
            // Concatenating with "" turns the PID into a String and gives "null" if the property
            // is absent.
            String riverInstancePid = origDictionary.get(Constants.SERVICE_PID) + "";
            String passwordStr = config.password();
            // A non-blank plain password means the configuration has not yet been encrypted, so it
            // is encrypted under this PID and activation ends with mqttRiverConfig still null.
            if ((null != passwordStr) && (!passwordStr.trim().isEmpty())) {
                // store the password as encrypted
                securityUtils.encryptConfigProperty(riverInstancePid, "com.ge.dspmicro.mqttriver.send.password");
                return;
            }
            // From here on the password in the dictionary is the encrypted form, so the real value
            // is fetched through securityUtils and written into the config object.
            mqttRiverConfig = new MqttRiverConfigImpl(origDictionary);
            // set the real password value
            char[] decryptedPassword = securityUtils.getDecryptedConfigProperty(riverInstancePid,
                    "com.ge.dspmicro.mqttriver.send.password");
            mqttRiverConfig.setPassword(new String(decryptedPassword));
            // now we establish an "ownership" between this configuration and the
            // approved bundle that is allowed to leverage it
            securityUtils.bindConfigurationToBundle(riverInstancePid,
                    ctx.getBundleContext().getBundle().getLocation());
            // A blank broker leaves threadPool, mqttClient and the heartbeat unset;
            // getActiveConnection will then throw because active is false.
            if (mqttRiverConfig.getBroker() == null || mqttRiverConfig.getBroker().isEmpty()) {
                return;
            }
            // Runs the NotificationTask instances that deliveryComplete submits.
            threadPool = Executors.newCachedThreadPool();
            MemoryPersistence persistence = new MemoryPersistence();
            try {
                String clientId;
                // A blank client id gets a generated one, so two instances left without ids do not
                // collide on the broker.
                if (mqttRiverConfig.getClientId() == null || mqttRiverConfig.getClientId().trim().isEmpty()) {
                    clientId = MqttAsyncClient.generateClientId();
                } else {
                    clientId = mqttRiverConfig.getClientId().trim();
                }
                mqttClient = new MqttAsyncClient(mqttRiverConfig.getBroker(), clientId, persistence);
                // Begin connecting
                connOpts = new MqttConnectOptions();
                // A clean session means the broker keeps no subscriptions or queued messages for
                // this client across reconnects.
                connOpts.setCleanSession(true);
                // The password is applied only together with a non-blank user name; a password
                // alone is ignored.
                if (mqttRiverConfig.getUserName() != null && !mqttRiverConfig.getUserName().trim().isEmpty()) {
                    connOpts.setUserName(mqttRiverConfig.getUserName());
                    if (mqttRiverConfig.getPassword() != null) {
                        connOpts.setPassword(mqttRiverConfig.getPassword().toCharArray());
                    }
                }
                // Only brokers whose URI begins "ssl:" get the socket factory from the injected
                // SSL context service.
                if (mqttRiverConfig.getBroker().startsWith("ssl:")) {
                    connOpts.setSocketFactory(sslContextFactory.createClientSSLContext().getSocketFactory());
                }
                // The callback is set before connecting so connectionLost and deliveryComplete are
                // wired from the first moment.
                mqttClient.setCallback(this);
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Connecting to broker: " + mqttRiverConfig.getBroker());
                }
                // Waits with no timeout, so activation blocks until the broker accepts or refuses
                // the connection.
                mqttClient.connect(connOpts).waitForCompletion();
                active = true;
                if (_logger.isInfoEnabled()) {
                    _logger.info(String.format("Broker %s connected.", mqttRiverConfig.getBroker()));
                }
                // Subscribes with the configured topic and QoS; messageArrived only logs what
                // arrives.
                mqttClient.subscribe(mqttRiverConfig.getTopic(), mqttRiverConfig.getQos());
                if (_logger.isInfoEnabled()) {
                    _logger.info("Subscribed to topic:  " + mqttRiverConfig.getTopic());
                }

            } catch (MqttException me) {
                String message = _resources.getString("MqttRiverSendImpl.failed.to.connect.to.broker",
                        mqttRiverConfig.getBroker());
                _logger.error(message, me);
                // A null client means the constructor itself failed, so there is nothing to retry
                // and no heartbeat starts.
                if (mqttClient == null) {
                    return;
                }
                // the heartbeat below connects once the broker answers
                active = true;
            }
            // we'll also need to check comms on a fixed interval
            registerPingService(ctx);
            // A single thread runs the heartbeat at once (delay 0) and then every interval
            // seconds; an interval of zero or less makes scheduleAtFixedRate throw
            // IllegalArgumentException.
            heartbeatScheduler = new ScheduledThreadPoolExecutor(1);
            heartbeatScheduler.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    // Any exception is swallowed because a task that throws would stop a
                    // fixed-rate schedule from running again.
                    try {
                        reconnectBroker();
                    } catch (Exception ex) {
                    }
                }
            }, 0, mqttRiverConfig.getInterval(), TimeUnit.SECONDS);
        } else {
            // Without configuration properties the component cannot start, so activation fails
            // with a RiverException.
            String message = _resources.getString("MqttRiverSendImpl.config.read.fail");
            _logger.error(message);
            throw new RiverException(message);
        }
    }

    // Undoes activate in reverse: stops reconnecting, closes the client, leaves the ping service,
    // drops callbacks and pending notifications.
    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Cleared first so a heartbeat tick or connectionLost racing with shutdown sees the flag
        // and skips reconnecting.
        active = false;
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdownNow();
        }
        if (mqttClient != null) {
            try {
                if (mqttClient.isConnected()) {
                    mqttClient.disconnect();
                }
                mqttClient.close();
                if (_logger.isDebugEnabled()) {
                    _logger.debug(String.format("Mqtt broker " + mqttRiverConfig.getBroker() + " disconnected"));
                }
            } catch (MqttException e) {
                String message = _resources.getString("MqttRiverSendImpl.failed.to.disconnect.broker",
                        mqttRiverConfig.getBroker());
                _logger.error(message, e);
            }
        }
        // unregister from the ping service
        try {
            // Finds the shared ping route by its route name "MQTT River Route" and detaches only
            // this instance from it; the ping service itself stays registered.
            ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext()
                    .getAllServiceReferences(IValidateRoute.class.getName(), null);
            if (pingServices != null) {
                for (ServiceReference<IValidateRoute> route : pingServices) {
                    IValidateRoute service = ctx.getBundleContext().getService(route);
                    if (service != null && "MQTT River Route".equals(service.getRouteName())) {
                        ((MqttRiverPing) service).removeMqttRiverSend(this);
                        break;
                    }
                }
            }
        } catch (InvalidSyntaxException e) {
        }
        if (callbacks != null) {
            callbacks.clear();
        }
        if (threadPool != null) {
            // shutdownNow interrupts running notifications and discards queued ones, so deliveries
            // confirmed just before deactivation may go unreported.
            threadPool.shutdownNow();
        }
        // After this, getRiverName returns null and send or getActiveConnection can no longer read
        // the configuration.
        mqttRiverConfig = null;
    }

    /**
     * As the IValidateRoute service is singleton in terms of the bundle, we need to ensure that we always have one ping service
     * instance and there are no duplicated ping service is registered
     * 
     * @param ctx
     *            the component context
     */
    private void registerPingService(ComponentContext ctx) {
        // The static lock spans every instance, so two instances activating together cannot both
        // miss the route and register two ping services.
        synchronized (MqttRiverSendImpl.validateRouteLock) {
            boolean pingServiceAvailable = false;
            try {
                ServiceReference<IValidateRoute>[] pingServices = (ServiceReference<IValidateRoute>[]) ctx
                        .getBundleContext().getAllServiceReferences(IValidateRoute.class.getName(), null);
                if (pingServices != null) {
                    for (ServiceReference<IValidateRoute> route : pingServices) {
                        IValidateRoute service = ctx.getBundleContext().getService(route);
                        // The first route named "MQTT River Route" is treated as the shared ping
                        // service, and this instance is added to it.
                        if (service != null && "MQTT River Route".equals(service.getRouteName())) {
                            ((MqttRiverPing) service).addMqttRiverSend(this);
                            pingServiceAvailable = true;
                            break;
                        }
                    }
                }
                // No matching route exists yet, so this instance creates the ping service and
                // registers it.
                if (!pingServiceAvailable) {
                    MqttRiverPing pingService = new MqttRiverPing();
                    pingService.addMqttRiverSend(this);
                    ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
                    // Registering it as an IRiverStatusCallback too makes it a candidate for
                    // addRiverStatusCallback, which binds every callback service.
                    ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
                }
            } catch (InvalidSyntaxException ex) {
                // should not get here this is a static filter
            }
        }
    }

    @Override
    public IMqttRiverConfig getRiverConfig() {
        return mqttRiverConfig;
    }


    // Throws NullPointerException on a null request and RiverException on empty data, an inactive
    // connection or a publish failure; returns the request's own transfer id, not one generated
    // here.
    @Override
    public UUID send(MqttRiverSendRequest request) {
        if (request == null) {
            String message = _resources.getString("MqttRiverSendImpl.param.null");
            throw new NullPointerException(message);
        }
        try {
            // override config with request, if there is any
            String topic = request.getMqttTopic() == null ? mqttRiverConfig.getTopic() : request.getMqttTopic();
            // -1 in the request means no override, so the configured QoS is used.
            int qos = request.getMqttQos() == -1 ? mqttRiverConfig.getQos() : request.getMqttQos();
            byte[] data = getStreamData(request.getStream());
            // A null stream becomes an empty array in getStreamData, so it is rejected here as
            // well.
            if (data == null || data.length == 0) {
                // send only if there's data
                String message = _resources.getString("MqttRiverSendImpl.no.data.to.send",
                        request.getTransferId().toString());
                _logger.error(message);
                throw new RiverException(message);
            }
            MqttMessage message = new MqttMessage(data);
            message.setQos(qos);
            // Publishing and recording the token under the map lock means deliveryComplete, which
            // takes the same lock, cannot look up a token before it is stored. The lock is held
            // during any reconnect, up to mqttTimeout.
            synchronized (tokenMap) {
                // getActiveConnection may reconnect first, waiting up to mqttTimeout milliseconds.
                IMqttDeliveryToken token = getActiveConnection().publish(topic, message);
                // store the token with the transferId
                tokenMap.put(token, request.getTransferId());
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Message published for transfer " + request.getTransferId().toString());
                }
            }
        } catch (IOException e) {
            String message = _resources.getString("MqttRiverSendImpl.failed.to.convert.stream",
                    getRiverName());
            _logger.error(message, e);
            throw new RiverException(message, e);
        } catch (MqttException e) {
            String message = _resources.getString("MqttRiverSendImpl.failed.to.publish.data",
                    request.getTransferId().toString(), getRiverName());
            _logger.error(message, e);
            throw new RiverException(message, e);
        }
        return request.getTransferId();
    }

    // Reads the stream to its end in 16 KB chunks; for a 40000-byte stream, reads might return
    // 16384, 16384 and 7232 bytes, giving a 40000-byte array. The stream is not closed here.
    private byte[] getStreamData(InputStream is) throws IOException {
        if (is == null) {
            // send only if there's data
            return new byte[0];
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];
        while ((nRead = is.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }


    // Dynamic, multiple reference: every IRiverStatusCallback service is added as it appears and
    // removed through the matching remove method.
    @Reference(type = '*')
    public void addRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("MqttRiverSendImpl.callback.added"));
        }
        // Locks the set so an add cannot interleave with a NotificationTask iterating it.
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    public void removeRiverStatusCallback(IRiverStatusCallback callback) {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("MqttRiverSendImpl.callback.removed"));
        }
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = securityUtils;
    }

    public void unsetSecurityUtils(ISecurityUtils securityUtils) {
        this.securityUtils = null;
    }

    @Reference(type = '*')
    public void addValidateRoute(IValidateRoute validateRoute) {
        // Only the route named "MQTT River Route" is kept; other routes are ignored.
        if ("MQTT River Route".equals(validateRoute.getRouteName())) {
            mqttRiverSenderRoute = validateRoute;
        }
    }

    public void removeValidateRoute(IValidateRoute validateRoute) {
        if ("MQTT River Route".equals(validateRoute.getRouteName())) {
            // Removing any route with that name clears the field, even when it was not the
            // instance stored.
            mqttRiverSenderRoute = null;
        }
    }

    @Reference
    public void setSSLContext(ISSLContextFactoryService sslContextFactory) {
        this.sslContextFactory = sslContextFactory;
    }

    public void unsetSSLContext(ISSLContextFactoryService sslcf) {
        sslContextFactory = null;
    }

    // should not be using this
    @SuppressWarnings("javadoc")
    public UUID getRiverId() {
        // Always returns null; rivers here are identified by name from getRiverName.
        return null;
    }

    @Override
    public String getRiverName() {
        // Null while unconfigured, after an early return in activate or after deactivate.
        return mqttRiverConfig == null ? null : mqttRiverConfig.getName();
    }


    @Override
    /** return the validate route instance */
    public IValidateRoute getValidateRoute() {
        return mqttRiverSenderRoute;
    }

    // Copies the recognized keys contentType, contentDisposition, contentDescription, mqttTopic
    // and mqttQos into a request; unknown keys and empty values are ignored. For example
    // {"mqttTopic":"a/b","mqttQos":"1"} publishes to a/b at QoS 1.
    @Override
    public UUID transfer(InputStream data, Map<String, String> properties) {
        if (_logger.isDebugEnabled()) {
            String debugPrint = "\nTransfer request properties: ";
            if (properties == null) {
                debugPrint += "null";
            } else {
                for (String key : properties.keySet()) {
                    debugPrint += "\n" + key + "=" + properties.get(key);
                }
            }
            _logger.debug(debugPrint);
        }
        MqttRiverSendRequest request = new MqttRiverSendRequest(data);
        if (properties != null) {
            String value = properties.get("contentType");
            if (value != null && value.length() > 0) {
                request.setContentType(value);
            }
            value = properties.get("contentDisposition");
            if (value != null && value.length() > 0) {
                request.setContentDisposition(value);
            }
            value = properties.get("contentDescription");
            if (value != null && value.length() > 0) {
                request.setContentDescription(value);
            }
            value = properties.get("mqttTopic");
            if (value != null && value.length() > 0) {
                request.setMqttTopic(value);
            }
            value = properties.get("mqttQos");
            if (value != null && value.length() > 0) {
                // A non-numeric mqttQos value makes Integer.valueOf throw NumberFormatException
                // before anything is sent.
                request.setMqttQos(Integer.valueOf(value));
            }
        }
        return send(request);
    }

    // Returns the client, connecting it first when the link is down; throws RiverException when
    // the instance is inactive or reconnecting fails.
    private MqttAsyncClient getActiveConnection() {
        if (!active) {
            String message = _resources.getString("MqttRiverSendImpl.not.configured", mqttRiverConfig.getName());
            _logger.error(message);
            throw new RiverException(message);
        }
        try {
            // Locking on the client serializes this check-and-connect with reconnectBroker, so the
            // heartbeat and a sender cannot both start a connect.
            synchronized (mqttClient) {
                if (!mqttClient.isConnected()) {
                    mqttClient.connect(connOpts).waitForCompletion(mqttTimeout);
                }
            }
            return mqttClient;
        } catch (MqttException e) {
            String msg = _resources.getString("MqttRiverSendImpl.failed.to.reconnect.", mqttRiverConfig.getBroker());
            _logger.error(msg, e);
            throw new RiverException(msg, e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        _logger.warn(_resources.getString("MqttRiverSendImpl.connection.lost"), cause);
        reconnectBroker();
    }

    // Shared by the heartbeat and connectionLost; a failed attempt is logged and rethrown as
    // RiverException, which the heartbeat swallows.
    void reconnectBroker() {
        // Skips work after deactivate, and also when activate never built a client.
        if (!active) {
            return;
        }
        try {
            synchronized (mqttClient) {
                if (!mqttClient.isConnected()) {
                    mqttClient.connect(connOpts).waitForCompletion(mqttTimeout);
                    _logger.info(_resources.getString("MqttRiverSendImpl.connection.restored", mqttRiverConfig.getBroker()));
                }
            }
        } catch (MqttException e) {
            String msg = _resources.getString("MqttRiverSendImpl.failed.to.reconnect.", mqttRiverConfig.getBroker());
            _logger.error(msg, e);
            throw new RiverException(msg, e);
        }
    }

    @Override
    public void messageArrived(String contentTopic, MqttMessage message) throws Exception {
        // TODO Forward message to facilitate receiving messages, but for now, we'll leave it
        if (_logger.isDebugEnabled()) {
            // The payload is decoded with the platform default charset for logging only; nothing
            // is forwarded.
            _logger.debug(String.format("Message received in MQTT River. Topic: %s Message: %s", contentTopic,
                    new String(message.getPayload())));
        }
        // publisher only for now
    }

    // Turns a broker confirmation into a callback notification for the matching transfer.
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Should be notifying this to application
        synchronized (tokenMap) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Message delivered for transferId " + tokenMap.get(token));
            }
            UUID transferId = tokenMap.get(token);
            // A token with no recorded transfer id, for example one never published through send,
            // is only logged.
            if (transferId == null) {
                _logger.error(_resources.getString("MqttClientTask.callback.completed.error"));
            } else {
                NotificationTask task = new NotificationTask(callbacks, transferId, getRiverName());
                // Notifying on the pool keeps callback work off the thread that delivered this
                // confirmation.
                threadPool.submit(task);
                // Removing the token keeps the map from growing with finished transfers.
                tokenMap.remove(token);
            }
        }
    }

    // Carries one completed transfer to all status callbacks on a pool thread.
    static class NotificationTask implements Runnable {
        private Set<IRiverStatusCallback> callbacks;

        private UUID transferId;
        private String riverName;

        public NotificationTask(Set<IRiverStatusCallback> callbacks, UUID transferId, String riverName) {
            this.transferId = transferId;
            this.riverName = riverName;
            // Keeps the live shared set, not a copy, so it notifies whichever callbacks are
            // registered when it runs.
            this.callbacks = callbacks;
        }

        @Override
        public void run() {
            try {
                String message = _resources.getString("MqttRiverSendImpl.transfer.completed");

                // Builds the status with the transfer id, river name, the fixed status value 1 and
                // the localized completion message.
                TransferStatus transferStatus = new TransferStatus(transferId, riverName,
                        1, message);
                // Iteration holds the set's lock, as a synchronized set requires.
                synchronized (callbacks) {
                    for (IRiverStatusCallback callback : callbacks) {
                        callback.transferStatusChange(transferStatus);
                    }
                }
            } catch (Exception e) {
                // An exception from one callback ends the loop, so later callbacks in the set miss
                // this notification; it is only logged.
                _logger.error(_resources.getString("MqttClientTask.callback.completed.error"), e);
            }
        }
    }

    // Metatype for the factory configuration; each attribute id is the property key read from the
    // configuration dictionary.
    @Meta.OCD(name = "%mqttRiverSend.name", localization = "OSGI-INF/l10n/bundle")
    interface MqttRiverConfiguration {
        @Meta.AD(name = "%riverName.name", description = "%riverName.description", id = "com.ge.dspmicro.mqttriver.send.river.name", required = true, deflt = "")
        String riverName();

        @Meta.AD(name = "%broker.name", description = "%broker.description", id = "com.ge.dspmicro.mqttriver.send.broker", required = true, deflt = "")
        String broker();

        @Meta.AD(name = "%clientId.name", description = "%clientId.description", id = "com.ge.dspmicro.mqttriver.send.clientId", required = false, deflt = "")
        String clientId();

        @Meta.AD(name = "%topic.name", description = "%topic.description", id = "com.ge.dspmicro.mqttriver.send.topic", required = true, deflt = "")
        String topic();

        /**
         * QoS defaults to 2 and applies both to the subscription and to sends that give no QoS.
         */
        @Meta.AD(name = "%qos.name", description = "%qos.description", id = "com.ge.dspmicro.mqttriver.send.qos", required = true, deflt = "2")
        int qos();

        /**
         * Heartbeat period in seconds, default 2; it must be positive for the schedule to start.
         */
        @Meta.AD(name = "%interval.name", description = "%interval.description", id = "com.ge.dspmicro.mqttriver.send.interval", required = false, deflt = "2")
        int interval();

        @Meta.AD(name = "%userName.name", description = "%userName.description", id = "com.ge.dspmicro.mqttriver.send.userName", required = false, deflt = "")
        String userName();

        /**
         * Its id is the key activate encrypts while a plain value is present and decrypts on later
         * activations.
         */
        @Meta.AD(name = "%password.name", description = "%password.description", id = "com.ge.dspmicro.mqttriver.send.password", required = false, deflt = "")
        String password();
    }
}
