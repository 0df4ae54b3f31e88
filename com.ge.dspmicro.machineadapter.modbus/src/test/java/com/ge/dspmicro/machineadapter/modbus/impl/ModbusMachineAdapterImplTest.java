/*
 * Drives ModbusMachineAdapterImpl through activate and deactivate with a mocked ComponentContext
 * and security service, reading its nodes from XML written into a temporary home folder. The j2mod
 * TCP slave listens on a free loopback port, and the tests set and inspect its process images
 * directly, so expected values are checked against the raw registers. The slave and its images are
 * static and shared by all tests, so register values one test leaves stay for the next. Each test
 * activates its own adapter, and @After deactivates it and stops any serial slave and socat
 * process started on the way.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscription;
import com.ge.dspmicro.machinegateway.api.adapter.IDataSubscriptionListener;
import com.ge.dspmicro.machinegateway.api.adapter.IMachineAdapter;
import com.ge.dspmicro.machinegateway.api.adapter.MachineAdapterState;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataValue;
import com.ge.dspmicro.machinegateway.types.PEnvelope;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;

import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Assume;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;
import org.osgi.service.component.ComponentContext;

/**
 * The adapter as SCR wires it, against j2mod's Modbus TCP slave on 127.0.0.1 (unit 1 holds the
 * registers the tests set, unit 2 fails its first reads) and j2mod's RTU slave behind socat.
 */
public class ModbusMachineAdapterImplTest {

	/**
	 * Created once for the class and removed after it; it serves as predix.home.dir and holds
	 * every XML file and pty link.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/**
	 * Relative path; writeXml creates it under the temporary folder root.
	 */
	private static final String XML = "configuration/machine/modbus-test.xml";
	private static ModbusSlave slave;
	private static int port;
	/**
	 * Unit 1's image: startSlave gives it 16 holding registers, one input register, one coil and
	 * two discrete inputs.
	 */
	private static SimpleProcessImage image = new SimpleProcessImage(1);
	/**
	 * Counts every input-register read of unit 2 since the last reset; the retry test resets it
	 * before each case.
	 */
	private static AtomicInteger flakyCalls = new AtomicInteger();
	/**
	 * How many of the first reads fail; volatile because slave threads read it while the test
	 * thread sets it.
	 */
	private static volatile int flakyFailures;

	private ModbusMachineAdapterImpl adapter;
	private ComponentContext ctx;
	private Process socat;
	private ModbusSlave serialSlave;

	@BeforeClass
	public static void startSlave() throws Exception {
		// Set before any adapter is activated, so the relative config path resolves under the
		// temporary folder.
		System.setProperty("predix.home.dir", home.getRoot().getPath());
		// Holding registers 0 to 15; readDecodesByTypeCountBitAndOrderFlags fills 0 to 14, and the
		// second channel uses 8 to 14.
		for (int i = 0; i < 16; i++) {
			image.addRegister(new SimpleRegister(0));
		}
		image.addInputRegister(new SimpleInputRegister(1234));
		image.addDigitalOut(new SimpleDigitalOut(false));
		image.addDigitalIn(new SimpleDigitalIn(false));
		image.addDigitalIn(new SimpleDigitalIn(true));
		// Unit 2's image throws for the first flakyFailures reads, then answers normally.
		SimpleProcessImage flaky = new SimpleProcessImage(2) {
			@Override
			public InputRegister[] getInputRegisterRange(int offset, int count) {
				if (flakyCalls.incrementAndGet() <= flakyFailures) {
					throw new IllegalAddressException();
				}
				return super.getInputRegisterRange(offset, count);
			}
		};
		flaky.addInputRegister(new SimpleInputRegister(7));
		// Port 0 makes the system choose a free port; the socket is closed at once so the slave
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), port, 5, false);
		// Unit ids in requests pick the image: 1 is the plain image, 2 the failing one.
		slave.addProcessImage(1, image);
		slave.addProcessImage(2, flaky);
		slave.open();
	}

	@AfterClass
	public static void stopSlave() {
		ModbusSlaveFactory.close(slave);
	}

	@After
	public void deactivate() throws Exception {
		// Null when a test ended before wiring, for example when the serial test is skipped.
		if (adapter != null) {
			adapter.deactivate(ctx);
		}
		if (serialSlave != null) {
			ModbusSlaveFactory.close(serialSlave);
		}
		if (socat != null) {
			// waitFor makes sure socat has exited and released its ptys before the next test.
			socat.destroy();
			socat.waitFor();
		}
	}

	/**
	 * Builds the adapter XML: the first channel has base addresses 40001 and 1, so its addresses
	 * are written as the device documents them; the optional second channel flips all four order
	 * flags. Nine nodes without the second channel, twelve with it.
	 */
	private static void writeXml(boolean withSecondChannel) throws Exception {
		String channel = "<channel protocol='TCP_IP' tcpIpAddress='127.0.0.1' tcpIpPort='" + port + "' ";
		String xml = "<modbusMachineAdapterConfig>" + channel + "regBaseAddress='40001' bitBaseAddress='1'><unit id='1'>"
				+ "<register name='short' address='40001' dataType='SHORT'/>"
				+ "<register name='bit' address='40001' dataType='BOOLEAN' bitIndex='3'/>"
				+ "<register name='int' address='40002' dataType='INTEGER'/>"
				+ "<register name='shorts' address='40004' dataType='SHORT' count='2'/>"
				+ "<register name='text' address='40006' dataType='STRING' count='2'/>"
				+ "<register name='input' address='40001' registerType='INPUT'/>"
				+ "<register name='coil' address='1' registerType='COIL' dataType='BOOLEAN'/>"
				+ "<register name='discrete' address='2' registerType='DISCRETE' dataType='BOOLEAN'/>"
				+ "</unit><unit id='2'><register name='flaky' address='40001' registerType='INPUT'/></unit></channel>";
		if (withSecondChannel) {
			xml += channel + "defaultModbusByteOrder='false' first16BitLow='false' first32BitLow='false' mostSigBit='true'>"
					+ "<unit id='1'><register name='float' address='8' dataType='FLOAT'/>"
					+ "<register name='double' address='10' dataType='DOUBLE'/>"
					+ "<register name='msb' address='14' dataType='BOOLEAN' bitIndex='0'/></unit></channel>";
		}
		// The single subscription polls "short" and "coil" every second, in that order.
		xml += "<dataSubscription name='fast' updateInterval='1'><nodeName>short</nodeName><nodeName>coil</nodeName>"
				+ "</dataSubscription></modbusMachineAdapterConfig>";
		File file = new File(home.getRoot(), XML);
		file.getParentFile().mkdirs();
		// Rewriting the same file is how loadsAtActivationAndFollowsXmlMonitor changes the
		// configuration under a running adapter.
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
	}

	/**
	 * Always writes both channels, so the adapter starts with twelve nodes.
	 */
	private ModbusMachineAdapterImpl activate(int maxTries) throws Exception {
		writeXml(true);
		return wire(XML, maxTries);
	}

	/**
	 * maxTries goes in as a String, the same way the other component properties are given.
	 */
	private ModbusMachineAdapterImpl wire(String configFile, int maxTries) {
		adapter = new ModbusMachineAdapterImpl();
		adapter.setSecurityUtils(mock(ISecurityUtils.class));
		Hashtable<String, Object> props = new Hashtable<>();
		props.put("service.pid", "com.ge.dspmicro.machineadapter.modbus.test");
		props.put(ModbusMachineAdapterImpl.KEY_CONFIG_FILE_PATH, configFile);
		props.put(ModbusMachineAdapterImpl.KEY_NODE_COMM_MAX_TRIES, String.valueOf(maxTries));
		// Deep stubs let the chained getBundleContext().getBundle() calls be stubbed in one line.
		ctx = mock(ComponentContext.class, RETURNS_DEEP_STUBS);
		when(ctx.getProperties()).thenReturn(props);
		when(ctx.getBundleContext().getBundle().getLocation()).thenReturn("file:com.ge.dspmicro.machineadapter.modbus.jar");
		when(ctx.getBundleContext().getBundle().getVersion()).thenReturn(new Version(1, 0, 0));
		adapter.activate(ctx);
		return adapter;
	}

	/**
	 * Linear search by name; a missing name fails the test with an AssertionError.
	 */
	private UUID node(String name) {
		for (PDataNode node : adapter.getNodes()) {
			if (node.getName().equals(name)) {
				return node.getNodeId();
			}
		}
		throw new AssertionError("no node " + name);
	}

	/**
	 * Unwraps the PDataValue and then the PEnvelope to get the decoded Java value.
	 */
	private Object read(String name) {
		return adapter.readData(node(name)).getValue().getValue();
	}

	private void write(String name, Object value) {
		adapter.writeData(node(name), new PDataValue(node(name), new PEnvelope(value)));
	}

	@Test
	public void loadsAtActivationAndFollowsXmlMonitor() throws Exception {
		activate(2);
		assertEquals(MachineAdapterState.Started, adapter.getState());
		assertEquals(12, adapter.getNodes().size());
		// The address carries host, port, unit and the register address as written in the file
		// (40001), not the offset.
		assertEquals(new URI("com.ge.dspmicro.machineadapter.modbus://127.0.0.1:" + port + "/1/40001"),
				adapter.readData(node("short")).getAddress());
		assertArrayEquals(new String[] { "modbus-test.xml" }, adapter.getXmlFilesList());
		adapter.xmlFileAdded("modbus-test.xml"); // already loaded at activation
		assertEquals(1, adapter.getSubscriptions().size());

		// Dropping the second channel and signalling an update brings the node count from 12 down
		// to 9.
		writeXml(false);
		adapter.xmlFileUpdated("modbus-test.xml");
		assertEquals(9, adapter.getNodes().size());
		assertEquals(1, adapter.getSubscriptions().size());

		// Deleting the file stops the adapter and empties both its nodes and its subscriptions.
		adapter.xmlFileDeleted("modbus-test.xml");
		assertEquals(MachineAdapterState.Stopped, adapter.getState());
		assertTrue(adapter.getNodes().isEmpty());
		assertTrue(adapter.getSubscriptions().isEmpty());

		adapter.xmlFileAdded("modbus-test.xml");
		assertEquals(MachineAdapterState.Started, adapter.getState());
		assertEquals(9, adapter.getNodes().size());
		// A successful read proves the adapter reconnected after the file was added again.
		assertEquals((short) 1234, read("input"));
	}

	@Test
	public void readDecodesByTypeCountBitAndOrderFlags() throws Exception {
		activate(2);
		// Word i goes to holding register i. 0xFFF8 reads as the short -8, and its bit 3 is set,
		// so "bit" is true. "int" takes words 1 and 2 with the low word first: 0x0001 × 65536 +
		// 0x1170 = 70000.
		int[] words = { 0xFFF8, 0x1170, 0x0001, 1, 2, 0x4142, 0x4300, 0, 0xC03F, 0, 0x0440, 0, 0, 0, 0x0080 };
		for (int i = 0; i < words.length; i++) {
			image.getRegister(i).setValue(words[i]);
		}
		assertEquals((short) -8, read("short"));
		assertEquals(true, read("bit"));
		assertEquals(70000, read("int")); // first16BitLow: the first register holds the low word
		assertArrayEquals(new Short[] { 1, 2 }, (Object[]) read("shorts"));
		assertEquals("ABC", read("text"));
		assertEquals((short) 1234, read("input"));
		// Set to true so that the coil read cannot pass on the initial false value.
		image.getDigitalOut(0).set(true);
		assertEquals(true, read("coil"));
		assertEquals(true, read("discrete"));
		// bytes swapped, high word and high half first, bit 0 the most significant
		assertEquals(1.5f, read("float"));
		assertEquals(2.5d, read("double"));
		assertEquals(true, read("msb"));
	}

	@Test
	public void writesHoldingRegisterAndCoil() throws Exception {
		activate(2);
		// 3.25f has the bit pattern 0x40500000; high word first with bytes swapped gives 0x5040 in
		// register 8 and 0 in register 9.
		write("float", 3.25f);
		assertEquals(0x5040, image.getRegister(8).getValue());
		assertEquals(0, image.getRegister(9).getValue());
		assertEquals(3.25f, read("float"));
		write("coil", false);
		assertEquals(false, image.getDigitalOut(0).isSet());
		// A write to an input register must throw and leave the register's 1234 unchanged.
		try {
			write("input", 1);
			fail("an input register is not writable");
		} catch (ModbusMachineAdapterException expected) {
			assertEquals(1234, image.getInputRegister(0).getValue());
		}
	}

	@Test
	public void unknownNodeIdThrows() throws Exception {
		activate(2);
		// A random UUID matches no node; the error message must name it.
		UUID unknown = UUID.randomUUID();
		try {
			adapter.readData(unknown);
			fail("read of an unknown node");
		} catch (ModbusMachineAdapterException expected) {
			assertTrue(expected.getMessage().contains(unknown.toString()));
		}
	}

	@Test
	public void subscriptionPollsAndRemovalTellsListeners() throws Exception {
		// Set before activation so that the first poll already sees 42.
		image.getRegister(0).setValue(42);
		activate(2);
		final BlockingQueue<List<PDataValue>> updates = new LinkedBlockingQueue<>();
		final BlockingQueue<UUID> deleted = new LinkedBlockingQueue<>();
		IDataSubscription subscription = adapter.getSubscriptions().get(0);
		adapter.addDataSubscriptionListener(subscription.getId(), new IDataSubscriptionListener() {
			@Override
			public void onDataUpdate(IMachineAdapter machineAdapter, List<PDataValue> values) {
				updates.add(values);
			}

			@Override
			public void onSubscriptionDelete(IMachineAdapter machineAdapter, UUID subscriptionId) {
				deleted.add(subscriptionId);
			}
		});
		// Waits up to 5 s for the first poll; the values follow the subscription's node order,
		// short then coil.
		List<PDataValue> values = updates.poll(5, TimeUnit.SECONDS);
		assertEquals(2, values.size());
		assertEquals("short", values.get(0).getNodeName());
		assertEquals((short) 42, values.get(0).getValue().getValue());
		assertEquals("coil", values.get(1).getNodeName());
		// With a one-second interval, a second update must arrive within 3 s.
		assertTrue(updates.poll(3, TimeUnit.SECONDS) != null); // polled again after the interval

		adapter.removeDataSubscription(subscription.getId());
		assertEquals(subscription.getId(), deleted.poll(1, TimeUnit.SECONDS));
		assertTrue(adapter.getSubscriptions().isEmpty());
		updates.clear();
		// Waits longer than one interval; no update may arrive after removal.
		Thread.sleep(1500);
		assertTrue(updates.isEmpty());
	}

	@Test
	public void failingReadIsTriedUpToMaxTries() throws Exception {
		activate(3);
		// Reset after activation so that only this read's tries are counted: two failures and one
		// success make 3.
		flakyCalls.set(0);
		flakyFailures = 2;
		assertEquals((short) 7, read("flaky"));
		assertEquals(3, flakyCalls.get());

		flakyCalls.set(0);
		// More failures than the 3 allowed tries, so the read fails after exactly 3 calls.
		flakyFailures = 10;
		try {
			read("flaky");
			fail("every try failed");
		} catch (ModbusMachineAdapterException expected) {
			assertEquals(3, flakyCalls.get());
		}
	}

	@Test
	public void readsAndWritesOverSerialLine() throws Exception {
		// Skipped, not failed, where socat is not installed.
		Assume.assumeTrue("socat is not installed", new File("/usr/bin/socat").canExecute());
		File slavePort = new File(home.getRoot(), "ttySlave");
		File adapterPort = new File(home.getRoot(), "ttyAdapter");
		// Removes stale links, since the folder is shared by every test in the class.
		slavePort.delete();
		adapterPort.delete();
		// socat joins two ptys; the slave opens one link and the adapter opens the other as its
		// serial port.
		socat = new ProcessBuilder("/usr/bin/socat", "pty,raw,echo=0,link=" + slavePort,
				"pty,raw,echo=0,link=" + adapterPort).redirectErrorStream(true).start();
		// Waits up to 50 × 100 ms = 5 s for both links to appear.
		for (int i = 0; i < 50 && !(slavePort.exists() && adapterPort.exists()); i++) {
			Thread.sleep(100);
		}
		SimpleProcessImage serialImage = new SimpleProcessImage(3);
		serialImage.addRegister(new SimpleRegister(4321));
		serialImage.addRegister(new SimpleRegister(0));
		// 19200 baud with RTU encoding, the same as the channel in serial.xml.
		SerialParameters params = new SerialParameters(slavePort.getPath(), 19200, 0, 0, 8, 1, 2, false);
		params.setEncoding("rtu");
		serialSlave = ModbusSlaveFactory.createSerialSlave(params);
		serialSlave.addProcessImage(3, serialImage);
		serialSlave.open();

		Files.write(new File(home.getRoot(), "serial.xml").toPath(),
				("<modbusMachineAdapterConfig><channel protocol='SERIAL' portName='" + adapterPort
						+ "' baudRate='19200' parity='EVEN' encoding='RTU'><unit id='3'>"
						+ "<register name='level' address='0' dataType='SHORT' count='2'/>"
						+ "</unit></channel></modbusMachineAdapterConfig>").getBytes("UTF-8"));
		wire("serial.xml", 2);
		assertTrue(adapter.getNodes().get(0).getAddress().toString().endsWith(adapterPort + "/3/0"));
		write("level", new short[] { 4321, -5 });
		// -5 is stored as its 16-bit two's complement, 0xFFFB.
		assertEquals(0xFFFB, serialImage.getRegister(1).getValue());
		assertArrayEquals(new Short[] { 4321, -5 }, (Object[]) read("level"));
	}
}
