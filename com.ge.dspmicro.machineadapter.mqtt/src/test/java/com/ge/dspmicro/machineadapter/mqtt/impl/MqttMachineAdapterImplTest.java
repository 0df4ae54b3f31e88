/*
 * Runs the adapter against a real mosquitto process. Class setup picks a free port and starts the
 * broker. Each test writes an XML config into a temporary folder and activates the adapter with
 * mocked OSGi contexts whose properties point at that file and that broker. Teardown deactivates
 * the adapter and disconnects the helper client. A plain Paho client publishes and subscribes on
 * the same broker to check message routing, writes, validation messages and recovery after the
 * broker is restarted.
 */
package com.ge.dspmicro.machineadapter.mqtt.impl;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import com.ge.dspmicro.machineadapter.mqtt.api.MqttDataNode;
import com.ge.dspmicro.machineadapter.mqtt.api.MqttMachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.machinegateway.types.PQuality.QualityEnum;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.eclipse.paho.client.mqttv3.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/** The adapter wired as SCR wires it, against a mosquitto broker that the tests start on 127.0.0.1. */
public class MqttMachineAdapterImplTest {

	/**
	 * Three nodes: temp with QoS 1 and level with QoS 0. The third, batch, has no qos element, so
	 * it takes the default of 2, and it sets serializedData so its payload is read as an array of
	 * values.
	 */
	private static final String NODES = "<nodeConfig><nodeName>temp</nodeName><topic>t/temp</topic><qos>1</qos></nodeConfig>"
			+ "<nodeConfig><nodeName>level</nodeName><topic>t/level</topic><qos>0</qos></nodeConfig>"
			+ "<nodeConfig><nodeName>batch</nodeName><topic>t/batch</topic><serializedData>true</serializedData></nodeConfig>";
	/**
	 * Subscription "all" holds temp and batch, "temps" holds only temp, and level belongs to no
	 * subscription.
	 */
	private static final String SUBS = "<dataSubscriptionConfig name=\"all\"><nodeName>temp</nodeName><nodeName>batch</nodeName></dataSubscriptionConfig>"
			+ "<dataSubscriptionConfig name=\"temps\"><nodeName>temp</nodeName></dataSubscriptionConfig>";

	/**
	 * Set once by startBroker and reused by runBroker when the heartbeat test restarts the broker,
	 * so the URL given to the adapter stays valid.
	 */
	private static int port;
	/**
	 * Static so the heartbeat test can replace the process and stopBroker ends whichever one is
	 * current.
	 */
	private static Process broker;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MqttMachineAdapterImpl adapter;
	private MqttClient client;

	@BeforeClass
	public static void startBroker() throws Exception {
		// A server socket on port 0 lets the OS choose a free port; closing it at once releases
		// the port for mosquitto.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		broker = runBroker();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		// waitFor makes sure the process has exited before the class finishes.
		broker.destroy();
		broker.waitFor();
	}

	private static Process runBroker() throws Exception {
		// Output is merged and discarded, so the broker's log is never held in a pipe.
		Process p = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Tries to connect up to 100 times at 100 ms intervals, about 10 seconds in all. The first
		// connection that succeeds shows the broker is listening, and the process is returned.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return p;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		// Reached only when none of the 100 attempts connected.
		throw new IllegalStateException("mosquitto did not start");
	}

	@After
	public void tearDown() throws Exception {
		// The field stays null when activation threw, as in the invalid-XML test, so deactivate is
		// skipped there.
		if (adapter != null) {
			adapter.deactivate(null);
		}
		// The field stays null in tests that never call client().
		if (client != null && client.isConnected()) {
			client.disconnect();
		}
	}

	/**
	 * Wraps the node and subscription fragments in the root element and writes them to a fresh
	 * temp file. It then fakes the component context: its properties carry the broker URL, a
	 * heartbeat interval of 1 and the file path. The bundle context chain is mocked down to a
	 * bundle with version 1.0.0.
	 */
	private MqttMachineAdapterImpl activate(String nodes, String subs) throws Exception {
		File xml = folder.newFile();
		Files.write(xml.toPath(), ("<mqttMachineAdapterConfig><dataNodeConfigs>" + nodes + "</dataNodeConfigs><dataSubscriptionConfigs>"
				+ subs + "</dataSubscriptionConfigs></mqttMachineAdapterConfig>").getBytes("UTF-8"));
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("service.pid", "com.ge.dspmicro.machineadapter.mqtt.test");
		props.put(MqttMachineAdapterImpl.KEY_BROKER, "tcp://127.0.0.1:" + port);
		props.put(MqttMachineAdapterImpl.KEY_HEARTBEAT_INTERVAL, "1");
		props.put(MqttMachineAdapterImpl.KEY_CONFIG_FILE_PATH, xml.getAbsolutePath());
		ComponentContext ctx = mock(ComponentContext.class);
		BundleContext bc = mock(BundleContext.class);
		Bundle bundle = mock(Bundle.class);
		when(ctx.getProperties()).thenReturn(props);
		when(ctx.getBundleContext()).thenReturn(bc);
		when(bc.getBundle()).thenReturn(bundle);
		when(bundle.getVersion()).thenReturn(new Version(1, 0, 0));
		MqttMachineAdapterImpl a = new MqttMachineAdapterImpl();
		a.setSecurityUtils(mock(ISecurityUtils.class));
		a.setSSLContextFactory(mock(ISSLContextFactoryService.class));
		// The two services are set before activate, in the order SCR binds references before
		// activating a component.
		a.activate(ctx);
		// Assigned only after activate returns, so a failed activation leaves nothing for teardown
		// to deactivate.
		adapter = a;
		return a;
	}

	private MqttClient client() throws MqttException {
		// The client uses a generated id and null persistence; it is kept in the field so teardown
		// can disconnect it.
		client = new MqttClient("tcp://127.0.0.1:" + port, MqttClient.generateClientId(), null);
		client.connect();
		return client;
	}

	/**
	 * Casts to MqttDataNode to reach topic, QoS and the serialization flag. An unknown name fails
	 * the test, with the name as its message.
	 */
	private static MqttDataNode node(ISubscriptionMachineAdapter a, String name) {
		for (PDataNode n : a.getNodes()) {
			if (n.getName().equals(name)) {
				return (MqttDataNode) n;
			}
		}
		throw new AssertionError(name);
	}

	private static IDataSubscription sub(ISubscriptionMachineAdapter a, String name) {
		for (IDataSubscription s : a.getSubscriptions()) {
			if (s.getName().equals(name)) {
				return s;
			}
		}
		throw new AssertionError(name);
	}

	/** Collects the values a subscription hands over. */
	static class Listener implements IDataSubscriptionListener {
		/**
		 * Each onDataUpdate call enqueues one list, so one incoming MQTT message shows up as one
		 * entry.
		 */
		final BlockingQueue<List<PDataValue>> updates = new LinkedBlockingQueue<>();

		public void onDataUpdate(IMachineAdapter adapter, List<PDataValue> values) {
			updates.add(values);
		}

		public void onSubscriptionDelete(IMachineAdapter adapter, UUID id) {
		}

		/**
		 * Waits up to 10 seconds; if nothing arrives, the test fails with "no update".
		 */
		List<PDataValue> next() throws InterruptedException {
			List<PDataValue> v = updates.poll(10, TimeUnit.SECONDS);
			assertNotNull("no update", v);
			return v;
		}
	}

	@Test
	public void nodesAndSubscriptionsComeFromTheXmlFile() throws Exception {
		MqttMachineAdapterImpl a = activate(NODES, SUBS);
		assertEquals(3, a.getNodes().size());
		MqttDataNode temp = node(a, "temp");
		assertEquals("t/temp", temp.getTopic());
		assertEquals(1, temp.getQos());
		assertFalse(temp.isSerializedData());
		assertTrue(node(a, "batch").isSerializedData());
		// batch has no qos element, so 2 here is the default from NodeConfig.
		assertEquals(2, node(a, "batch").getQos());
		assertEquals(2, a.getSubscriptions().size());
		// Subscription nodes are the same node objects the adapter lists, in the order of the
		// nodeName elements in the XML.
		assertEquals(Arrays.asList(temp, node(a, "batch")), sub(a, "all").getSubscriptionNodes());
		assertEquals(Arrays.asList(temp), sub(a, "temps").getSubscriptionNodes());
	}

	@Test
	public void invalidXmlFileIsRefusedWithItsValidationMessages() throws Exception {
		// Four nodes, each broken in its own way. Nodes a and b share topic t/same, b has QoS 5,
		// the third name is a single blank, and c has an empty topic and QoS -1. The subscription
		// also has no name attribute. Because one exception must carry every message, validation
		// collects all the problems before it throws.
		String nodes = "<nodeConfig><nodeName>a</nodeName><topic>t/same</topic><qos>0</qos></nodeConfig>"
				+ "<nodeConfig><nodeName>b</nodeName><topic>t/same</topic><qos>5</qos></nodeConfig>"
				+ "<nodeConfig><nodeName> </nodeName><topic>t/other</topic></nodeConfig>"
				+ "<nodeConfig><nodeName>c</nodeName><topic></topic><qos>-1</qos></nodeConfig>";
		try {
			activate(nodes, "<dataSubscriptionConfig><nodeName>a</nodeName></dataSubscriptionConfig>");
			fail("accepted");
		} catch (MqttMachineAdapterException e) {
			String msg = e.getMessage();
			assertTrue(msg, msg.contains("Nodes a and b have the same topic"));
			assertTrue(msg, msg.contains("Invalid QoS 5"));
			assertTrue(msg, msg.contains("Invalid QoS -1"));
			assertTrue(msg, msg.contains("A node name is null or empty"));
			assertTrue(msg, msg.contains("The topic of node c is null or empty"));
			assertTrue(msg, msg.contains("Invalid subscription name"));
		}
	}

	@Test
	public void publishedMessageReachesTheListenersOfItsNode() throws Exception {
		MqttMachineAdapterImpl a = activate(NODES, SUBS);
		Listener all = new Listener(), temps = new Listener();
		a.addDataSubscriptionListener(sub(a, "all").getId(), all);
		a.addDataSubscriptionListener(sub(a, "temps").getId(), temps);
		MqttDataNode temp = node(a, "temp");

		// Both subscriptions hold temp, so one message reaches both listeners. Each gets a
		// one-value list whose envelope holds the payload as the string "21.5".
		client().publish("t/temp", "21.5".getBytes(), 1, false);
		for (Listener l : Arrays.asList(all, temps)) {
			List<PDataValue> values = l.next();
			assertEquals(1, values.size());
			assertEquals("temp", values.get(0).getNodeName());
			assertEquals(temp.getNodeId(), values.get(0).getNodeId());
			assertEquals("21.5", values.get(0).getEnvelope().getValue());
		}

		PDataValue v1 = new PDataValue("x", null, new PEnvelope(7), QualityEnum.GOOD);
		PDataValue v2 = new PDataValue("y", null, new PEnvelope("on"), QualityEnum.GOOD);
		// The payload is a JSON-style array built from the two values' string forms. Since batch
		// is serialized, the adapter hands both values over as one list, keeping node names and
		// values: 7 as a number and "on" as a string.
		client.publish("t/batch", ("[" + v1 + "," + v2 + "]").getBytes("UTF-8"), 1, false);
		List<PDataValue> values = all.next();
		assertEquals(2, values.size());
		assertEquals("x", values.get(0).getNodeName());
		assertEquals(7, values.get(0).getEnvelope().getValue());
		assertEquals("on", values.get(1).getEnvelope().getValue());
		// temps does not hold batch, so nothing may arrive there within 300 ms.
		assertNull("only subscriptions holding the node", temps.updates.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void writeDataPublishesWithTheNodesQos() throws Exception {
		MqttMachineAdapterImpl a = activate(NODES, SUBS);
		BlockingQueue<MqttMessage> got = new LinkedBlockingQueue<>();
		// Subscribing at QoS 2 means each message is delivered with the QoS it was published with,
		// since MQTT delivers at the lower of the two.
		client().subscribe("t/#", 2, (topic, m) -> got.add(m));
		UUID temp = node(a, "temp").getNodeId(), level = node(a, "level").getNodeId();

		// temp has QoS 1 and level has 0, and the payload is the envelope value's string form,
		// "42".
		a.writeData(temp, new PDataValue(temp, new PEnvelope(42)));
		MqttMessage m = got.poll(10, TimeUnit.SECONDS);
		assertEquals("42", new String(m.getPayload()));
		assertEquals(1, m.getQos());
		a.writeData(level, new PDataValue(level, new PEnvelope("high")));
		m = got.poll(10, TimeUnit.SECONDS);
		assertEquals("high", new String(m.getPayload()));
		assertEquals(0, m.getQos());

		try {
			// A value with no envelope is refused, and the message names the node.
			a.writeData(temp, new PDataValue(temp));
			fail("value without content written");
		} catch (MqttMachineAdapterException e) {
			assertTrue(e.getMessage().contains("temp"));
		}
		try {
			a.readData(temp);
			fail("read");
		} catch (UnsupportedOperationException e) {
			// values arrive through subscriptions only
		}
		try {
			// A random UUID matches none of the adapter's nodes.
			a.writeData(UUID.randomUUID(), new PDataValue(temp, new PEnvelope(1)));
			fail("unknown node written");
		} catch (MqttMachineAdapterException e) {
			// refused
		}
		// None of the three refused calls may have published anything.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void heartbeatRestoresTheConnectionAndTheSubscriptions() throws Exception {
		MqttMachineAdapterImpl a = activate(NODES, SUBS);
		Listener temps = new Listener();
		a.addDataSubscriptionListener(sub(a, "temps").getId(), temps);

		broker.destroy();
		broker.waitFor();
		UUID temp = node(a, "temp").getNodeId();
		try {
			// With the broker gone, the publish failure must reach the caller as an exception.
			a.writeData(temp, new PDataValue(temp, new PEnvelope(1)));
			fail("a write without a broker reported as written");
		} catch (MqttMachineAdapterException e) {
			// the failed publish reaches the caller
		}
		// 1.5 seconds is longer than the configured heartbeat interval of 1, so at least one
		// heartbeat tick falls while the broker is down.
		Thread.sleep(1500);
		broker = runBroker();

		client();
		List<PDataValue> values = null;
		// Retries up to 20 times with 500 ms waits, about 10 seconds. A message published before
		// the adapter has reconnected and subscribed again has no subscriber and is not delivered.
		for (int i = 0; i < 20 && values == null; i++) {
			client.publish("t/temp", "back".getBytes(), 1, false);
			values = temps.updates.poll(500, TimeUnit.MILLISECONDS);
		}
		assertNotNull("topics not subscribed again", values);
		assertEquals("back", values.get(0).getEnvelope().getValue());
	}
}
