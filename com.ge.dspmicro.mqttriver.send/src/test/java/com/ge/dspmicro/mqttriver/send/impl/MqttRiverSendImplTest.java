/*
 * Runs MqttRiverSendImpl against a real mosquitto broker started for each test on a free loopback
 * port, with anonymous access off and one user in a password file. A separate subscriber on every
 * topic records each message as topic=payload, so tests can assert what the river published. The
 * river is wired the way the component runtime would wire it. A mocked ISecurityUtils supplies the
 * decrypted password. A mocked ComponentContext supplies the properties and a BundleContext, whose
 * registerService call hands back the ping service. Several tests stop and restart the broker to
 * check reconnection.
 */
package com.ge.dspmicro.mqttriver.send.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

import com.ge.dspmicro.mqttriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.validateroute.api.IPingMessage;
import com.ge.dspmicro.validateroute.api.IPongNotification;
import com.ge.dspmicro.validateroute.api.IValidateRoute;
import com.ge.dspmicro.validateroute.api.PongMessage;

/**
 * The MQTT river against a local mosquitto that requires a user name and password.
 */
public class MqttRiverSendImplTest {

    /**
     * This prefix starts every river configuration key. The prefix plus "password" is also the key
     * the security utils are asked to encrypt or decrypt.
     */
    private static final String KEY = "com.ge.dspmicro.mqttriver.send.";
    private File dir;
    private int port;
    private Process broker;
    private MqttRiverSendImpl river;
    /**
     * This mock is shared: activate() stubs its decryption, and
     * plainPasswordIsEncryptedBeforeConnecting verifies its encryption call.
     */
    private ISecurityUtils securityUtils = mock(ISecurityUtils.class);
    /**
     * Every context() returns this same mock, so pingService can read back the registerService
     * call the river made on it.
     */
    private BundleContext bundleContext = mock(BundleContext.class);
    private MqttClient subscriber;
    /**
     * The subscriber callback fills this queue, and tests drain it with poll. Each expected
     * message is awaited up to its timeout, in arrival order.
     */
    private BlockingQueue<String> received = new ArrayBlockingQueue<>(10);

    @Before
    public void setUp() throws Exception {
        // This directory holds the password file and broker configuration for this test only.
        this.dir = Files.createTempDirectory("river").toFile();
        // Binding port 0 finds a free port. The socket is then closed so the broker can listen on
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            this.port = s.getLocalPort();
        }
        File passwd = new File(this.dir, "passwd");
        // -c creates the password file and -b takes the user and password as arguments. waitFor
        // ensures the file exists before the configuration points the broker at it.
        new ProcessBuilder("mosquitto_passwd", "-b", "-c", passwd.getPath(), "river", "secret").inheritIO().start()
                .waitFor();
        // mosquitto started as root reads its files as its own user
        this.dir.setExecutable(true, false);
        passwd.setReadable(true, false);
        // The broker listens only on loopback at the chosen port and refuses clients that lack the
        // user name and password.
        Files.write(new File(this.dir, "mosquitto.conf").toPath(), ("listener " + this.port + " 127.0.0.1\n"
                + "allow_anonymous false\npassword_file " + passwd.getPath() + "\n").getBytes());
        // startBroker returns only once the port accepts connections, so the subscriber below can
        // connect straight away.
        startBroker();
        this.subscriber = new MqttClient("tcp://127.0.0.1:" + this.port, "sub", new MemoryPersistence());
        MqttConnectOptions opts = new MqttConnectOptions();
        opts.setUserName("river");
        opts.setPassword("secret".toCharArray());
        this.subscriber.connect(opts);
        // QoS 1 on the # wildcard catches every topic the river publishes to, including a
        // per-transfer topic override.
        this.subscriber.subscribe("#", 1, (topic, msg) -> this.received.add(topic + "=" + new String(msg.getPayload())));
    }

    @After
    public void tearDown() throws Exception {
        // Only a river built by activate() is deactivated here. Tests that construct their own
        // river leave this field null.
        if (this.river != null) {
            this.river.deactivate(context(null));
        }
        // After a broker stop or restart the subscriber stays disconnected, so disconnect is
        // called only while it is still connected.
        if (this.subscriber.isConnected()) {
            this.subscriber.disconnect();
        }
        // waitFor keeps teardown from returning while this broker process is still shutting down.
        this.broker.destroy();
        this.broker.waitFor();
    }

    private void startBroker() throws Exception {
        // The usual system install path is preferred; otherwise the name is resolved through PATH.
        String exe = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
        this.broker = new ProcessBuilder(exe, "-c", new File(this.dir, "mosquitto.conf").getPath()).inheritIO().start();
        // Polls up to 100 times at 50 ms intervals, about five seconds, until a TCP connect to the
        // port succeeds, which shows the broker is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", this.port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        // Reached only when no connect succeeded during the whole wait.
        fail("broker did not start");
    }

    /**
     * Builds the context the river is activated with. service.pid names the configuration whose
     * password is encrypted or decrypted. The keys give river name river1, the broker on this
     * test's port, topic river/data, QoS 1, interval 1 and user name river. A null password leaves
     * the password key out entirely.
     */
    private ComponentContext context(String password) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put("service.pid", "com.ge.dspmicro.mqttriver.send.test");
        props.put(KEY + "river.name", "river1");
        props.put(KEY + "broker", "tcp://127.0.0.1:" + this.port);
        props.put(KEY + "topic", "river/data");
        props.put(KEY + "qos", "1");
        props.put(KEY + "interval", "1");
        props.put(KEY + "userName", "river");
        if (password != null) {
            props.put(KEY + "password", password);
        }
        ComponentContext ctx = mock(ComponentContext.class);
        Bundle bundle = mock(Bundle.class);
        // Each call re-stubs the shared bundleContext to return a fresh Bundle mock with a fixed
        // location.
        when(bundle.getLocation()).thenReturn("file:river.jar");
        when(this.bundleContext.getBundle()).thenReturn(bundle);
        when(ctx.getBundleContext()).thenReturn(this.bundleContext);
        when(ctx.getProperties()).thenReturn(props);
        return ctx;
    }

    /**
     * Activates a river whose context has no plain password. The password must therefore come from
     * getDecryptedConfigProperty, which is stubbed before activate with the broker's password for
     * this pid and key.
     */
    private MqttRiverSendImpl activate() {
        MqttRiverSendImpl r = new MqttRiverSendImpl();
        r.setSecurityUtils(this.securityUtils);
        when(this.securityUtils.getDecryptedConfigProperty("com.ge.dspmicro.mqttriver.send.test", KEY + "password"))
                .thenReturn("secret".toCharArray());
        r.activate(context(null));
        // The river is stored in the field so tearDown deactivates it.
        this.river = r;
        return r;
    }

    private MqttRiverPing pingService() {
        ArgumentCaptor<Object> service = ArgumentCaptor.forClass(Object.class);
        // verify checks for exactly one call, so this fails if the river registered no
        // IValidateRoute on the shared bundleContext, or registered more than one.
        verify(this.bundleContext).registerService(eq(IValidateRoute.class), (IValidateRoute) service.capture(), any());
        MqttRiverPing ping = (MqttRiverPing) service.getValue();
        // SCR binds the ping, registered as a river status callback too, to the river
        this.river.addRiverStatusCallback(ping);
        return ping;
    }

    @Test
    public void transferPublishesAndCallbacksGetTheStatus() throws Exception {
        MqttRiverSendImpl r = activate();
        IRiverStatusCallback callback = mock(IRiverStatusCallback.class);
        r.addRiverStatusCallback(callback);

        // With null properties the river publishes to the configured topic river/data, and the
        // payload is the stream's raw bytes.
        UUID id = r.transfer(new ByteArrayInputStream("42".getBytes()), null);
        assertEquals("river/data=42", this.received.poll(5, TimeUnit.SECONDS));
        ArgumentCaptor<TransferStatus> status = ArgumentCaptor.forClass(TransferStatus.class);
        // timeout lets the status arrive on another thread, up to five seconds after transfer
        // returned.
        verify(callback, timeout(5000)).transferStatusChange(status.capture());
        // The status carries the id that transfer returned. MqttRiverPing relies on this to pair a
        // status with its ping.
        assertEquals(id, status.getValue().getTransferId());
        assertEquals("river1", status.getValue().getRiverName());

        // The mqttTopic property overrides the configured topic for this one transfer.
        r.transfer(new ByteArrayInputStream("7".getBytes()),
                Collections.singletonMap("mqttTopic", "river/other"));
        assertEquals("river/other=7", this.received.poll(5, TimeUnit.SECONDS));
    }

    @Test(expected = RiverException.class)
    public void emptyStreamIsRefused() {
        // A zero-byte stream must throw RiverException instead of publishing an empty message.
        activate().transfer(new ByteArrayInputStream(new byte[0]), null);
    }

    @Test
    public void plainPasswordIsEncryptedBeforeConnecting() {
        MqttRiverSendImpl r = new MqttRiverSendImpl();
        r.setSecurityUtils(this.securityUtils);
        // This context carries a plain password. Activation must ask for it to be encrypted under
        // this pid and key, and the test expects getRiverConfig to return null after this
        // activation.
        r.activate(context("secret"));
        verify(this.securityUtils).encryptConfigProperty("com.ge.dspmicro.mqttriver.send.test", KEY + "password");
        assertNull(r.getRiverConfig());
    }

    @Test
    public void pingPongsThroughEachRiver() throws Exception {
        MqttRiverSendImpl r = activate();
        MqttRiverPing ping = pingService();
        assertEquals("MQTT River Route", ping.getRouteName());
        IPongNotification notification = mock(IPongNotification.class);
        // An empty params map is enough, since the route declares no parameters.
        IPingMessage message = ping.createPingMessage(Collections.<String, Object>emptyMap(), notification);

        ping.ping(message);
        ArgumentCaptor<PongMessage> pong = ArgumentCaptor.forClass(PongMessage.class);
        // The pong comes through the notification given at creation, once the river's status
        // reaches the ping. It must name the one river as its hop.
        verify(notification, timeout(5000)).notify(eq(message), pong.capture());
        assertEquals(PongMessage.PongStatus.SUCCESSFUL, pong.getValue().getPongStatus());
        assertEquals(r.getRiverName(), pong.getValue().getCurrentHopName());
    }

    @Test
    public void heartbeatRestoresTheConnection() throws Exception {
        MqttRiverSendImpl r = activate();
        MqttRiverPing ping = pingService();
        // The broker is stopped first, so the river's send fails and ping must pong FAILED instead
        // of waiting for a status.
        this.broker.destroy();
        this.broker.waitFor();
        IPongNotification notification = mock(IPongNotification.class);
        ping.ping(ping.createPingMessage(Collections.<String, Object>emptyMap(), notification));
        ArgumentCaptor<PongMessage> pong = ArgumentCaptor.forClass(PongMessage.class);
        verify(notification, timeout(5000)).notify(any(), pong.capture());
        assertEquals(PongMessage.PongStatus.FAILED, pong.getValue().getPongStatus());

        startBroker();
        // awaitConnected gives the river about five seconds to reconnect with no further call from
        // the test.
        awaitConnected(r);
    }

    @Test
    public void brokerDownAtActivationIsConnectedByTheHeartbeat() throws Exception {
        // The broker is down before activation. Activation must still succeed and register the
        // ping service, and the connection has to come later.
        this.broker.destroy();
        this.broker.waitFor();
        MqttRiverSendImpl r = activate();
        assertEquals("MQTT River Route", pingService().getRouteName());
        startBroker();
        awaitConnected(r);
        // Once reconnected, a transfer must go through without throwing.
        r.transfer(new ByteArrayInputStream("1".getBytes()), null);
    }

    /**
     * Reads the private mqttClient field by reflection, which ties this helper to that field's
     * name and to its MqttAsyncClient type. It polls up to 50 times at 100 ms intervals, about
     * five seconds, then asserts the final state.
     */
    private static void awaitConnected(MqttRiverSendImpl r) throws Exception {
        Field client = MqttRiverSendImpl.class.getDeclaredField("mqttClient");
        client.setAccessible(true);
        for (int i = 0; i < 50 && !((MqttAsyncClient) client.get(r)).isConnected(); i++) {
            Thread.sleep(100);
        }
        assertTrue(((MqttAsyncClient) client.get(r)).isConnected());
    }
}
