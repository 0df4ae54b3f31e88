/*
 * Reads the Modbus adapter's XML file through JAXB (root element modbusMachineAdapterConfig) and
 * turns it into data nodes and subscriptions. A missing or unreadable file, or a setting that
 * names no protocol, register type, data type, time unit or node, throws a
 * ModbusMachineAdapterException with a message from ModbusMessages.
 */
package com.ge.dspmicro.machineadapter.modbus.impl;

import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.Protocol;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusDataNode.RegisterType;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusMachineAdapterException;
import com.ge.dspmicro.machineadapter.modbus.api.ModbusSubscription;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.api.SerialModbusDataNode.ParityType;
import com.ge.dspmicro.machineadapter.modbus.api.TcpIpModbusDataNode;
import com.ge.dspmicro.machineadapter.modbus.impl.util.ModbusResources;
import com.ge.dspmicro.machineadapter.modbus.model.ChannelNodeConfig;
import com.ge.dspmicro.machineadapter.modbus.model.DataSubscriptionConfig;
import com.ge.dspmicro.machineadapter.modbus.model.ModbusMachineAdapterConfig;
import com.ge.dspmicro.machineadapter.modbus.model.RegisterNodeConfig;
import com.ge.dspmicro.machineadapter.modbus.model.UnitNodeConfig;
import com.ge.dspmicro.machinegateway.api.adapter.ISubscriptionMachineAdapter;
import com.ge.dspmicro.machinegateway.types.PDataNode;
import com.ge.dspmicro.machinegateway.types.PDataType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration of a Modbus machine adapter, read from its XML file.
 */
public class ModbusConfiguration {

	/**
	 * Class-wide logger; fail() logs each configuration error here before the exception is
	 * returned to be thrown.
	 */
	private static Logger _logger = LoggerFactory.getLogger(ModbusConfiguration.class);
	/**
	 * Message source for every error text; each key is formatted with the file path, a node name
	 * or the offending text.
	 */
	private static ModbusResources _resources = ModbusResources.getInstance();

	private final String xmlFile;
	/**
	 * Unmarshalled once in the constructor; getNodes and getSubscriptions both walk it, and its
	 * lists are null when the XML has no such elements.
	 */
	private final ModbusMachineAdapterConfig config;

	/**
	 * Reads the XML file.
	 * 
	 * @param xmlFile the file's path
	 * @throws ModbusMachineAdapterException when the file is missing or can't be read
	 */
	public ModbusConfiguration(String xmlFile) {
		this.xmlFile = xmlFile;
		File file = new File(xmlFile);
		// isFile() is false both for a missing path and for a directory, so either ends here
		// before JAXB runs.
		if (!file.isFile()) {
			throw fail(_resources.getString("ModbusConfiguration.config.file.not.found", xmlFile), null);
		}
		try {
			// A fresh JAXBContext is built for every configuration that is read; nothing is cached
			// between instances.
			JAXBContext context = JAXBContext.newInstance(ModbusMachineAdapterConfig.class);
			this.config = (ModbusMachineAdapterConfig) context.createUnmarshaller().unmarshal(file);
		} catch (JAXBException | RuntimeException e) {
			// Runtime failures are caught along with JAXBException, so any unmarshalling error
			// reaches the caller as a ModbusMachineAdapterException that carries the cause.
			throw fail(_resources.getString("ModbusConfiguration.failed.parsing.config.file", xmlFile), e);
		}
	}

	/**
	 * @param adapterId the id of the adapter the nodes belong to
	 * @return the data nodes of every register of every unit of every channel, in file order; a
	 *         node's id follows from the adapter id and its name, so it stays the same when the
	 *         file is read again
	 */
	public List<ModbusDataNode> getNodes(UUID adapterId) {
		// Keyed by node name: insertion order keeps the file's order, and put's return value
		// detects a name used twice, even across different channels or units.
		Map<String, ModbusDataNode> nodes = new LinkedHashMap<>();
		// JAXB leaves the list null when the file has no channel element, so that case gives an
		// empty list rather than a NullPointerException.
		if (config.getChannels() == null) {
			return new ArrayList<>();
		}
		for (ChannelNodeConfig channel : config.getChannels()) {
			// toEnum trims and upper-cases the attribute, so " tcp_ip " gives TCP_IP; a missing
			// attribute is reported with the protocol message rather than as a
			// NullPointerException.
			Protocol protocol = toEnum(Protocol.class, channel.getProtocol(), "ModbusConfiguration.invalid.protocol");
			// The address and port checks run per channel, even for a channel that declares no
			// units and so yields no nodes.
			if (protocol == Protocol.TCP_IP && (channel.getTcpIpAddress() == null || channel.getTcpIpAddress().isEmpty())) {
				throw fail(_resources.getString("ModbusConfiguration.missing.tcpip.address", xmlFile), null);
			}
			if (protocol == Protocol.SERIAL && (channel.getPortName() == null || channel.getPortName().isEmpty())) {
				throw fail(_resources.getString("ModbusConfiguration.missing.port.name", xmlFile), null);
			}
			if (channel.getUnits() == null) {
				continue;
			}
			for (UnitNodeConfig unit : channel.getUnits()) {
				if (unit.getNodes() == null) {
					continue;
				}
				for (RegisterNodeConfig register : unit.getNodes()) {
					ModbusDataNode node = createNode(adapterId, protocol, channel, unit, register);
					// A duplicate stops the whole call; no partial list is returned, so the caller
					// never sees two nodes with the same name.
					if (nodes.put(node.getName(), node) != null) {
						throw fail(_resources.getString("ModbusConfiguration.duplicate.node.name", node.getName()), null);
					}
				}
			}
		}
		return new ArrayList<>(nodes.values());
	}

	/**
	 * Checks one register, derives its id and builds a TCP or serial node; every protocol other
	 * than TCP_IP takes the serial branch.
	 */
	private ModbusDataNode createNode(UUID adapterId, Protocol protocol, ChannelNodeConfig channel, UnitNodeConfig unit,
			RegisterNodeConfig register) {
		String name = register.getName();
		if (name == null || name.isEmpty()) {
			throw fail(_resources.getString("ModbusConfiguration.missing.node.name", xmlFile), null);
		}
		RegisterType registerType = toEnum(RegisterType.class, register.getRegisterType(),
				"ModbusConfiguration.invalid.register.type");
		PDataType dataType = toEnum(PDataType.class, register.getDataType(), "ModbusConfiguration.invalid.data.type");
		// count must be at least 1 and bitIndex must lie between -1 and 15; for example, bitIndex
		// 16 or count 0 is rejected.
		if (register.getCount() < 1 || register.getBitIndex() < -1 || register.getBitIndex() > 15) {
			throw fail(_resources.getString("ModbusConfiguration.invalid.count.or.bit.index", name), null);
		}
		// nameUUIDFromBytes gives an MD5-based UUID of "adapterId/name", so the same adapter id
		// and name always give the same node id, while the same name under another adapter id
		// gives a different one.
		UUID nodeId = UUID.nameUUIDFromBytes((adapterId + "/" + name).getBytes(StandardCharsets.UTF_8));

		ModbusDataNode node;
		if (protocol == Protocol.TCP_IP) {
			TcpIpModbusDataNode tcpNode = new TcpIpModbusDataNode(adapterId, name, nodeId, unit.getUnitId(),
					register.getAddress(), registerType, dataType);
			tcpNode.setTcpIpAddress(channel.getTcpIpAddress());
			tcpNode.setTcpIpPort(channel.getTcpIpPort());
			node = tcpNode;
		} else {
			SerialModbusDataNode serialNode = new SerialModbusDataNode(adapterId, name, nodeId, unit.getUnitId(),
					register.getAddress(), registerType, dataType);
			serialNode.setPortName(channel.getPortName());
			serialNode.setBaudRate(channel.getBaudRate());
			serialNode.setEncoding(channel.getEncoding());
			// Parity is parsed only for serial channels; a missing or unknown parity fails here,
			// while a TCP channel's parity attribute is never read.
			serialNode.setParity(toEnum(ParityType.class, channel.getParity(), "ModbusConfiguration.invalid.parity"));
			node = serialNode;
		}
		node.setDescription(register.getDescription());
		node.setCount(register.getCount());
		node.setBitIndex(register.getBitIndex());
		// Base addresses and the four byte- and bit-order flags come from the channel, so every
		// register of a channel shares them.
		node.setRegBaseAddress(channel.getRegBaseAddress());
		node.setBitBaseAddress(channel.getBitBaseAddress());
		node.setDefaultModbusByteOrder(channel.isDefaultModbusByteOrder());
		node.setFirst16BitLow(channel.isFirst16BitLow());
		node.setFirst32BitLow(channel.isFirst32BitLow());
		node.setMostSigBit(channel.isMostSigBit());
		return node;
	}

	/**
	 * @param adapter the adapter the subscriptions hand their values to
	 * @param nodes the nodes the subscriptions name, from {@link #getNodes(UUID)}
	 * @return the subscriptions of the file
	 */
	public List<ModbusSubscription> getSubscriptions(ISubscriptionMachineAdapter adapter, List<ModbusDataNode> nodes) {
		// When the file has no dataSubscription element, the list stays empty and nodes is not
		// even read.
		List<ModbusSubscription> subscriptions = new ArrayList<>();
		if (config.getSubscriptions() == null) {
			return subscriptions;
		}
		// Name index over the nodes passed in; getNodes already rejects duplicate names, so no
		// entry is overwritten when those nodes are used.
		Map<String, ModbusDataNode> byName = new LinkedHashMap<>();
		for (ModbusDataNode node : nodes) {
			byName.put(node.getName(), node);
		}
		for (DataSubscriptionConfig subscriptionConfig : config.getSubscriptions()) {
			// The default interval is 1, so only an explicit value of 0 or a negative value fails
			// here.
			if (subscriptionConfig.getUpdateInterval() < 1) {
				throw fail(_resources.getString("ModbusConfiguration.invalid.update.interval", subscriptionConfig.getName()),
						null);
			}
			List<PDataNode> subscriptionNodes = new ArrayList<>();
			// A subscription without nodeName elements gets an empty node list instead of failing.
			if (subscriptionConfig.getNodeNames() != null) {
				for (String nodeName : subscriptionConfig.getNodeNames()) {
					// Names are trimmed before lookup, so "<nodeName> short </nodeName>" still
					// matches; a null name looks up null, finds nothing and fails below.
					ModbusDataNode node = byName.get(nodeName == null ? null : nodeName.trim());
					if (node == null) {
						throw fail(_resources.getString("ModbusConfiguration.subscription.node.not.found", nodeName,
								subscriptionConfig.getName()), null);
					}
					subscriptionNodes.add(node);
				}
			}
			ModbusSubscription subscription = new ModbusSubscription(adapter);
			subscription.setName(subscriptionConfig.getName());
			subscription.setUpdateInterval(subscriptionConfig.getUpdateInterval());
			// Any TimeUnit constant name is accepted, case-insensitively; for example, "seconds"
			// becomes SECONDS.
			subscription.setStartPointUnit(toEnum(TimeUnit.class, subscriptionConfig.getStartPointUnit(),
					"ModbusConfiguration.invalid.start.point.unit"));
			subscription.setStartPointOffset(subscriptionConfig.getStartPointOffset());
			subscription.setNodes(subscriptionNodes);
			subscriptions.add(subscription);
		}
		return subscriptions;
	}

	/**
	 * Turns an attribute into a constant of the given enum; the message key chooses which error
	 * text reports a bad value.
	 */
	private <E extends Enum<E>> E toEnum(Class<E> type, String text, String messageKey) {
		try {
			// A null text throws NullPointerException and an unknown name throws
			// IllegalArgumentException; both are RuntimeExceptions and are caught below.
			return Enum.valueOf(type, text.trim().toUpperCase());
		} catch (RuntimeException e) {
			throw fail(_resources.getString(messageKey, text, xmlFile), e);
		}
	}

	/**
	 * Returns the exception rather than throwing it, so callers write "throw fail(...)" and the
	 * compiler sees that the path ends; the cause is attached only when there is one.
	 */
	private static ModbusMachineAdapterException fail(String msg, Throwable cause) {
		_logger.error(msg, cause);
		return cause == null ? new ModbusMachineAdapterException(msg) : new ModbusMachineAdapterException(msg, cause);
	}
}
